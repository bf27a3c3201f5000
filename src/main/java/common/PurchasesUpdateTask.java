/*
 * Handles a purchase-flow result while holding the billing services' purchase-update lock, so two
 * updates never overlap. With code 0 it looks for the first pending purchase; finding one arms a
 * repeating PendingPurchaseTimeoutTask, swaps the progress dialog and returns, leaving the flow's
 * request in place. With no pending purchase, every purchase is processed. With any other code the
 * flow's completion callback gets the mapped result. In both non-pending cases the flow request is
 * then removed and the next queued request started.
 */
package common;

import com.android.billingclient.api.Purchase;
import com.belrebex.framework.ActionDispatcher;
import com.belrebex.framework.FeralBillingClientAPI$Purchase;
import com.belrebex.framework.FeralGoogleBillingServices;
import com.belrebex.framework.PendingPurchaseTimeoutTask;
import com.belrebex.framework.PurchasesResult;

import java.util.List;
import java.util.Timer;

/**
 * Handles a purchase-flow update on mTaskRunner. A pending purchase keeps the flow request queued
 * and is watched by a timer and a progress dialog whose cancel closes it; any other update ends
 * the current flow request.
 */
public final class PurchasesUpdateTask implements Runnable {
    public final FeralGoogleBillingServices target;
    public final billing.BillingStatus billingResult;
    public final List<Purchase> purchases;

    public PurchasesUpdateTask(FeralGoogleBillingServices target, billing.BillingStatus billingResult, List<Purchase> purchases) {
        this.target = target;
        this.billingResult = billingResult;
        this.purchases = purchases;
    }

    @Override
    public void run() {
        synchronized (target.mPurchaseUpdateMutex) {
            PurchasesResult result = new PurchasesResult(billingResult, purchases);
            int responseCode = billingResult.responseCode;
            // Code 0 is the only path on which purchases are processed; any other code only
            // reports to a running flow.
            if (responseCode == 0) {
                if (result.purchases != null) {
                    for (Object item : result.purchases) {
                        FeralBillingClientAPI$Purchase purchase = (FeralBillingClientAPI$Purchase) item;
                        // Only the first pending purchase counts: the early return skips the rest
                        // of the list and the processPurchaseItems call, so the other purchases in
                        // this update are not processed here.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            String token = purchase.getPurchaseToken();
                            target.mCurrentPurchaseTimer = new Timer();
                            // The timeout task first runs after PENDING_TIMER_REPEAT_MILLISECOND
                            // and then repeats at that period until a later update cancels the
                            // timer during its cleanup.
                            target.mCurrentPurchaseTimer.schedule(new PendingPurchaseTimeoutTask(this, token),
                                    FeralGoogleBillingServices.PENDING_TIMER_REPEAT_MILLISECOND,
                                    FeralGoogleBillingServices.PENDING_TIMER_REPEAT_MILLISECOND);
                            // The flow's dialog is replaced by one whose cancel closes the pending purchase.
                            target.hideProgressBar();
                            target.showProgressBar(0, new ActionDispatcher(6, this, token));
                            // Returning here keeps mCurrentPurchaseRequest set, so
                            // executePendingRequest is not called until a later update ends the
                            // flow.
                            return;
                        }
                    }
                }
                // Passes true here, whereas BackgroundPurchaseCheck passes false for purchases it
                // finds later.
                target.processPurchaseItems(billingResult, result.purchases, true);
            } else if (target.mCurrentPurchaseRequest != null) {
                // Only a running flow has a request and SKU to report to; an error update that
                // arrives with no current request is dropped.
                target.triggerPurchaseCompletedCallback(target.getResultFromBillingResponse(responseCode), target.mCurrentPurchaseSKU);
            }
            // The cleanup cancels any timer left by a pending update, takes the request out of the
            // queue and clears both fields before executePendingRequest moves to the next queued
            // request.
            if (target.mCurrentPurchaseRequest != null) {
                if (target.mCurrentPurchaseTimer != null) {
                    target.mCurrentPurchaseTimer.cancel();
                    target.mCurrentPurchaseTimer = null;
                }
                target.removePendingRequest(400, target.mCurrentPurchaseRequest);
                target.mCurrentPurchaseRequest = null;
                target.mCurrentPurchaseSKU = null;
                target.executePendingRequest();
            }
        }
    }
}
