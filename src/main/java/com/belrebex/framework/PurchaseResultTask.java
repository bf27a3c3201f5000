/*
 * Finishes an acknowledge request on the task runner. On response code 0 it re-reads the purchase
 * by its key, and only a purchase with state 1 that is acknowledged counts as success. A
 * successful purchase is passed to processPurchaseItems. Every path then drops the key from the
 * pending-acknowledge list and fires the purchase-completed callback, with 0 on success and 9
 * otherwise.
 */
package com.belrebex.framework;

import java.util.Collections;

public final class PurchaseResultTask implements Runnable {
    public final FeralGoogleBillingServices services;
    public final billing.BillingStatus billingResult;
    public final String sku;
    public final String purchaseKey;
    public final FeralBillingClientAPI$Purchase purchase;

    public PurchaseResultTask(FeralGoogleBillingServices services, billing.BillingStatus billingResult, String sku, String purchaseKey, FeralBillingClientAPI$Purchase purchase) {
        this.services = services;
        this.billingResult = billingResult;
        this.sku = sku;
        this.purchaseKey = purchaseKey;
        this.purchase = purchase;
    }

    @Override
    public final void run() {
        boolean acknowledged;
        int responseCode = this.billingResult.responseCode;
        int result = 9;
        // Any nonzero response code skips the lookup and keeps result 9. Example: a purchase in
        // state 1 that is not yet acknowledged also yields 9.
        if (responseCode == 0) {
            this.purchase.getOrderId();
            FeralBillingClientAPI$Purchase queryPurchaseItem = this.services.queryPurchaseItem(this.purchaseKey);
            if (queryPurchaseItem != null) {
                acknowledged = queryPurchaseItem.getPurchaseState() == 1 && queryPurchaseItem.isAcknowledged();
            } else {
                acknowledged = false;
            }
            if (acknowledged) {
                // An acknowledged purchase is processed as a one-item list with the same billing
                // status.
                this.services.processPurchaseItems(this.billingResult, Collections.singletonList(queryPurchaseItem), false);
            } else if (queryPurchaseItem != null) {
                this.services.getPurchaseSkuID(queryPurchaseItem);
                queryPurchaseItem.getPurchaseState();
                queryPurchaseItem.isAcknowledged();
            }
            if (acknowledged) {
                result = 0;
            }
        }
        // This runs on every path, so the pending entry never outlives one result.
        this.services.mPendingAcknowledgedList.remove(this.purchaseKey);
        this.services.triggerPurchaseCompletedCallback(result, this.sku);
    }
}
