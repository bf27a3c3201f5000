/*
 * Timer task run for a pending purchase token. It reaches the billing services through
 * holder.target and looks the purchase up by that token. The pending state for the token is closed
 * if the purchase is gone or its state is 0; any other state leaves it open.
 */
package com.belrebex.framework;

import com.android.billingclient.api.Purchase;

import java.util.TimerTask;

public final class PendingPurchaseTimeoutTask extends TimerTask {
    public final common.PurchasesUpdateTask holder;
    public final String purchaseToken;

    public PendingPurchaseTimeoutTask(common.PurchasesUpdateTask holder, String purchaseToken) {
        this.holder = holder;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public final void run() {
        FeralGoogleBillingServices services = this.holder.target;
        FeralBillingClientAPI$Purchase queryPurchaseItem = services.queryPurchaseItem(this.purchaseToken);
        if (queryPurchaseItem == null || queryPurchaseItem.getPurchaseState() == 0) {
            services.onPendingPurchasesClose(this.purchaseToken);
        }
    }
}
