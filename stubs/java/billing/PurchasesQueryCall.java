// Stand-in for the Play Billing library's purchases-query worker (kind 2): answers the listener with the owned purchases.
package billing;

import com.android.billingclient.api.PurchasesResponseListener;

import java.util.concurrent.Callable;

public final class PurchasesQueryCall implements Callable<Object> {
    public final int kind;
    public final BillingClientCore client;
    public final PurchasesResponseListener listener;

    public PurchasesQueryCall(int kind, BillingClientCore client, PurchasesResponseListener listener) {
        this.kind = kind;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Object call() {
        // Answers all owned purchases, while the library answers only those of the product type
        // the query asked for.
        listener.onQueryPurchasesResponse(BillingStatuses.OK, client.ownedPurchases());
        return null;
    }
}
