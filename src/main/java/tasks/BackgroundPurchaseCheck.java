/*
 * One Runnable whose kind picks the job: kind 4 casts owner to FeralAssetPacksHandler, and any
 * other kind casts it to FeralGoogleBillingServices. The purchase check queries purchases, matches
 * each entry of mBgPendingPurchasesList by token, and cancels its own scheduled task once that
 * list is empty. The asset check compares each pack's byte count with the count from its previous
 * run. It reposts itself on the handler's mainHandler while packs remain pending.
 */
package tasks;

import com.android.billingclient.api.Purchase;
import com.belrebex.framework.FeralAssetPacksHandler;
import com.belrebex.framework.FeralBillingClientAPI$Purchase;
import com.belrebex.framework.FeralGoogleBillingServices;
import com.belrebex.framework.PurchaseQueryHelper;
import com.belrebex.framework.PurchasesResult;

import java.util.Collections;
import java.util.Iterator;

/**
 * Kind 5: the periodic check of purchases left pending when their dialog closed; a purchase that
 * is gone or unspecified is dropped, a purchased one is processed, and the check stops once none
 * is left. Kind 4: the asset-pack stall check, run on the main thread every 20 s while packs are
 * pending; a pending pack whose byte count has not moved since the last run gets the error dialog.
 */
public final class BackgroundPurchaseCheck implements Runnable {
    public final Object owner;
    public final int kind;

    public BackgroundPurchaseCheck(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 4) {
            checkAssetPacks((FeralAssetPacksHandler) owner);
            return;
        }
        FeralGoogleBillingServices services = (FeralGoogleBillingServices) owner;
        PurchaseQueryHelper client = services.mBillingClient;
        if (client == null) {
            // Without a client the run does nothing, and the scheduled task stays active for a
            // later try.
            return;
        }
        PurchasesResult result = client.queryPurchases();
        // A failed query or null purchase list leaves every pending purchase in the list until a
        // later run.
        if (result.billingResult.responseCode != 0 || result.purchases == null) {
            return;
        }
        Iterator<FeralBillingClientAPI$Purchase> it = services.mBgPendingPurchasesList.iterator();
        while (it.hasNext()) {
            FeralBillingClientAPI$Purchase pending = it.next();
            FeralBillingClientAPI$Purchase found = null;
            for (Object item : result.purchases) {
                // The loop does not break, so if a token appears twice the last match wins.
                if (((FeralBillingClientAPI$Purchase) item).getPurchaseToken().equals(pending.getPurchaseToken())) {
                    found = (FeralBillingClientAPI$Purchase) item;
                }
            }
            // A purchase still PENDING matches neither branch and stays in the list; removal goes
            // through the iterator, so the list can change while it is walked.
            if (found == null || found.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                it.remove();
            } else if (found.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                it.remove();
                // Each purchase is processed on its own and with false, whereas
                // PurchasesUpdateTask passes true.
                services.processPurchaseItems(result.billingResult, Collections.singletonList(found), false);
            }
        }
        if (services.mBgPendingPurchasesList.isEmpty() && services.mBgPendingPurchasesTask != null) {
            // cancel(false) does not interrupt this run; it only stops further scheduled runs.
            services.mBgPendingPurchasesTask.cancel(false);
            services.mBgPendingPurchasesTask = null;
        }
    }

    private void checkAssetPacks(FeralAssetPacksHandler handler) {
        // Held for the whole pass. The lists are read by a shared index i, so bytesPerAsset and
        // bytesHistory need an entry for every requested asset.
        synchronized (handler.lock) {
            for (int i = 0; i < handler.requestedAssets.size(); i++) {
                String name = (String) handler.requestedAssets.get(i);
                // Compared with equals because the counts are boxed; e.g. 7 bytes at the previous
                // run and still 7 now shows the dialog, whereas 0 then 7 does not.
                if (handler.pendingAssets.contains(name) && handler.bytesPerAsset.get(i).equals(handler.bytesHistory.get(i))) {
                    handler.showErrorDialog(name);
                }
                // History is updated for every pack, pending or not, so the next run compares
                // against this run's counts.
                handler.bytesHistory.set(i, handler.bytesPerAsset.get(i));
            }
            handler.lastUpdateTime = System.currentTimeMillis();
            handler.lastProgress = handler.progress;
            if (!handler.pendingAssets.isEmpty()) {
                // Reposts on mainHandler after 20000 ms; once nothing is pending the check stops
                // until something posts it again.
                handler.mainHandler.postDelayed(this, 20000);
            }
        }
    }
}
