/*
 * Wraps a billing client core to query in-app purchases synchronously. queryPurchases reports a
 * failure status with an empty list when the client is not ready, when the product type is empty,
 * or when the background query cannot be started. Otherwise it runs the query in the background
 * with a 30000 ms timeout. In every case it then blocks on the API object's lock until a purchase
 * result is present and returns it.
 */
package com.belrebex.framework;

import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ImmutableList;

public final class PurchaseQueryHelper extends base.BillingClientWrapper {
    public final billing.BillingClientCore billingClient;

    public PurchaseQueryHelper(billing.BillingClientCore billingClient) {
        this.billingClient = billingClient;
    }

    public final PurchasesResult queryPurchases() {
        FeralBillingClientAPI api = new FeralBillingClientAPI(null, null);
        billing.BillingClientCore client = this.billingClient;
        // Each early failure logs a status through the client and passes that status to api with
        // an empty purchase list, so no query runs.
        if (!client.isReady()) {
            billing.BillingStatus notConnected = billing.BillingStatuses.NOT_CONNECTED;
            client.logResult(2, 9, notConnected);
            api.onQueryPurchasesResponse(notConnected, ImmutableList.of());
        } else if (TextUtils.isEmpty("inapp")) {
            Log.w("BillingClient", "Please provide a valid product type.");
            billing.BillingStatus invalidType = billing.BillingStatuses.INVALID_PRODUCT_TYPE;
            client.logResult(50, 9, invalidType);
            api.onQueryPurchasesResponse(invalidType, ImmutableList.of());
        } else if (billing.BillingClientCore.runAsync(new billing.PurchasesQueryCall(2, client, api), 30000L, new billing.QueryTimeoutRunnable(client, api, 0), client.getCallbackHandler(), client.getBackgroundExecutor()) == null) {
            // Reached when runAsync returns null; the client's connection failure status is logged
            // and reported with an empty list.
            billing.BillingStatus failure = client.getConnectionFailure();
            client.logResult(25, 9, failure);
            api.onQueryPurchasesResponse(failure, ImmutableList.of());
        }
        // The wait re-checks mPurchaseResult after every wakeup, so a spurious wakeup cannot
        // return null. An interrupt is printed and waiting resumes, so the method returns only
        // once a result exists.
        synchronized (api.mQueryPurchasesLock) {
            while (true) {
                try {
                    while (api.mPurchaseResult == null) api.mQueryPurchasesLock.wait();
                    return api.mPurchaseResult;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
