/*
 * Completion listener for backup sync tasks. Each kind ends the drive sync through the parent
 * activity when the cloud sync can't go on. Kind 0 does so when cloudRoot is null or syncWithCloud
 * returns false, and the other kind does so when syncWithCloud returns false.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Iterator;

public final class CompletionListener implements OnCompleteListener {

    public final int taskKind;
    public final BackupSyncManager syncManager;

    public CompletionListener(BackupSyncManager syncManager, int taskKind) {
        this.taskKind = taskKind;
        this.syncManager = syncManager;
    }

    @Override
    public final void onComplete(Task task) {
        switch (taskKind) {
            case 0:
                // The null check short-circuits, so syncWithCloud is never tried without a cloud
                // root.
                if (this.syncManager.cloudRoot == null || !this.syncManager.syncWithCloud()) {
                    this.syncManager.parentActivity.finishDriveSync();
                }
                return;
            default:
                Iterator metadataIterator = syncManager.pendingMetadata.values().iterator();
                // Any pending entry makes this fail with a ClassCastException.
                if (metadataIterator.hasNext()) {
                    metadataIterator.next().getClass();
                    throw new ClassCastException();
                }
                // Reached only when pendingMetadata is empty; the same rule as kind 0 then
                // applies, without the cloudRoot check.
                if (!syncManager.syncWithCloud()) {
                    syncManager.parentActivity.finishDriveSync();
                }
                return;
        }
    }
}
