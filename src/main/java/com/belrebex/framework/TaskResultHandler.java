/*
 * Serves as both a dialog callback and a Task continuation, with no state shared between the two
 * roles. As a dialog callback, the owner must be a FeralAssetPacksHandler. As a continuation, kind
 * 1 finishes a backup sync step, and any other kind stores the task's DriveNode result on a
 * CloudDriveFileInfo.
 */
package com.belrebex.framework;

import app.drive.DriveNode;
import com.belrebex.framework.fragments.DialogCallback;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

public final class TaskResultHandler implements DialogCallback, Continuation {

    public final int taskKind;
    public final Object owner;

    public TaskResultHandler(Object owner, int taskKind) {
        this.taskKind = taskKind;
        this.owner = owner;
    }

    @Override
    public final boolean onDialogResult(FeralCommonDialog dialog, int requestCode, int which, Object[] state) {
        FeralAssetPacksHandler handler = (FeralAssetPacksHandler) owner;
        // Button 1 marks the asset completed with a null argument; any other button changes
        // nothing, and taskKind is not consulted here.
        if (which == 1) {
            handler.markAssetCompleted(null);
            return false;
        }
        handler.getClass();
        return false;
    }

    @Override
    public final Object then(Task task) throws IOException {
        switch (taskKind) {
            case 1: {
                BackupSyncManager syncManager = (BackupSyncManager) owner;
                // Same steps as the empty-list branch of ActionDispatcher kind 1: skip all work
                // once destroyed, and finish the drive sync only if syncing is left false.
                if (!syncManager.destroyed) {
                    syncManager.processBackupState(true);
                    if (!syncManager.syncing) {
                        syncManager.parentActivity.finishDriveSync();
                    }
                }
                return null;
            }
            default: {
                CloudDriveFileInfo saveFolderInfo = (CloudDriveFileInfo) owner;
                // A failed task turns into an IOException that fails the continuation, so folder
                // is set only from a successful result.
                if (!task.isSuccessful()) {
                    throw new IOException("findOrCreateSaveFolder() failed");
                }
                saveFolderInfo.folder = (DriveNode) task.getResult();
                return null;
            }
        }
    }
}
