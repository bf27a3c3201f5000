/*
 * Any kind other than 16 takes the sync path. That path holds BackupSyncManager.syncLock, so the
 * destroyed check and the first step cannot overlap other code that holds the same lock.
 */
package com.belrebex.framework;

/**
 * Kind 16 closes the startup sync's progress dialog; kind 17 runs the backup sync's first step
 * unless the sync was stopped.
 */
public final class ActivityActionTask implements Runnable {
    public final FeralGameActivity activity;
    public final int kind;

    public ActivityActionTask(FeralGameActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 16) {
            if (this.activity.progressDialog != null) {
                this.activity.progressDialog.dismiss();
                // Clearing the field shows later code that no progress dialog is showing, and a
                // second run does nothing.
                this.activity.progressDialog = null;
            }
            return;
        }
        synchronized (BackupSyncManager.syncLock) {
            if (!this.activity.cloudSync.destroyed) {
                this.activity.cloudSync.onSyncStep(0);
            }
        }
    }
}
