/*
 * Runnable that defers one of three actions on a target object, chosen by kind. Kind 0 starts a
 * sync on a FeralCloudDrive, kind 1 starts cloud sync from the game activity, and any other kind
 * shows or hides an overlay. The target is cast to the type its kind needs, so a mismatched pair
 * throws ClassCastException when run. The flag is the single boolean each action takes.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.OverlayAnimator;
import com.belrebex.framework.fragments.OverlayHider;

public final class DeferredAction
implements Runnable {
    public final int kind;
    /**
     * Must be a FeralCloudDrive for kind 0, a FeralGameActivity for kind 1 and a FeralOverlay for
     * any other kind.
     */
    public final Object target;
    public final boolean flag;

    public DeferredAction(Object target, int kind, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ((FeralCloudDrive)this.target).startSyncInternal(this.flag);
                return;
            }
            case 1: {
                FeralGameActivity act = (FeralGameActivity)this.target;
                final boolean showProgressDialog = this.flag;
                // Cleared first, so it ends true only when the progress dialog was shown. Without
                // cloudSync, nothing starts and the startup queue is drained at once.
                act.driveSyncPending = false;
                if (act.cloudSync != null) {
                    if (showProgressDialog) {
                        act.driveSyncPending = true;
                        act.showProgressDialog(-1.0f, null, act.getResources().getString(R.string.cloud_sync_progress), null, act.getResources().getString(R.string.cancel), 1);
                        act.runOrQueue(false, new ActivityActionTask(act, 16));
                    }
                    // The kind 17 task runs on the cloud client's executor whether or not the
                    // dialog was shown.
                    new TaskExecutor(act.cloudSync.cloudClient.executor).execute(new ActivityActionTask(act, 17));
                }
                // When the dialog was shown, the startup queue is left alone here. For example,
                // with flag false and cloudSync present, the sync starts and the queue is drained
                // immediately.
                if (act.driveSyncPending) return;
                act.drainStartupQueue();
                return;
            }
            default: {
                FeralOverlay self = (FeralOverlay)this.target;
                // While hidden, a hide request, or any request while still animating, is ignored.
                // While visible, flag true restarts the show animation from panelOffset and false
                // hides the overlay.
                if (!self.visible) {
                    if (this.flag && !self.animating) {
                        self.wantVisible = true;
                        self.present();
                        return;
                    }
                    return;
                }
                if (this.flag) {
                    // Any running panel animation is cancelled and the panel reset first, so the
                    // new OverlayAnimator starts from a known state.
                    self.panel.animate().cancel();
                    self.resetPanel();
                    new OverlayAnimator(self, 0.0f, self.panelOffset);
                    self.wantVisible = true;
                    return;
                }
                new OverlayHider(self);
                self.wantVisible = false;
                return;
            }
        }
    }
}
