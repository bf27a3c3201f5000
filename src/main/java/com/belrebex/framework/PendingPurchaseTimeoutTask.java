package com.belrebex.framework;

import com.android.billingclient.api.Purchase;

import java.util.TimerTask;

/**
 * Timer task for a pending purchase. It closes the pending state when the purchase is gone or
 * still in state 0.
 */
public final class PendingPurchaseTimeoutTask extends TimerTask {
    public final common.PurchasesUpdateTask holder;
    public final String sku;

    public PendingPurchaseTimeoutTask(common.PurchasesUpdateTask holder, String sku) {
        this.holder = holder;
        this.sku = sku;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        common.PurchasesUpdateTask updateTask = this.holder;
        // holder.target must be a FeralGoogleBillingServices.
        FeralGoogleBillingServices feralGoogleBillingServices = (FeralGoogleBillingServices) updateTask.target;
        String sku = this.sku;
        FeralBillingClientAPI$Purchase queryPurchaseItem = feralGoogleBillingServices.queryPurchaseItem(sku);
        if (queryPurchaseItem == null || queryPurchaseItem.getPurchaseState() == 0) {
            ((FeralGoogleBillingServices) updateTask.target).onPendingPurchasesClose(sku);
        }
    }
}
