/*
 * Routes callbacks by the taskKind fixed at construction. As a dialog callback, kind 0 handles the
 * asset pack retry-or-quit answer and every other kind closes a billing pending-purchases prompt.
 * As a Task continuation, kinds 1 to 5 drive backup and cloud drive sync steps, and every other
 * kind, including 0, flushes the cloud upload queue. target and argument are cast to the types
 * each kind expects, so a mismatched kind throws ClassCastException when it is invoked.
 */
package com.belrebex.framework;

import app.drive.DriveFolder;
import app.drive.DriveNode;
import com.belrebex.framework.fragments.DialogCallback;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

public final class ActionDispatcher implements DialogCallback, Continuation {
    /**
     * Selects the branch in both onDialogResult and then; it never changes after construction.
     */
    public final int taskKind;
    public final Object target;
    public final Object argument;

    public ActionDispatcher(int taskKind, Object target, Object argument) {
        this.taskKind = taskKind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final boolean onDialogResult(FeralCommonDialog dialog, int requestCode, int which, Object[] state) {
        switch (taskKind) {
            case 0:
                // dialog callback for retry or quit
                FeralAssetPacksHandler handler = (FeralAssetPacksHandler) target;
                String assetPackName = (String) argument;

                // Holding handler.lock keeps errorDialog, confirmationShown and pendingAssets
                // consistent with other code that uses the same handler while the pack restarts.
                synchronized (handler.lock) {
                    // Button value 1 means retry; any other value ends the process with exit
                    // status 3.
                    if (which == 1) {
                        handler.errorDialog = null;
                        // A pack is fetched again only if it is still pending; if it finished in
                        // the meantime, the dialog is just cleared.
                        if (handler.pendingAssets.contains(assetPackName)) {
                            handler.confirmationShown = false;
                            AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(handler.activity);
                            // Cancelling before fetching drops any stalled transfer, so the fetch
                            // starts again rather than joining it.
                            assetPackManager.cancel(Collections.singletonList(assetPackName));
                            assetPackManager.fetch(Collections.singletonList(assetPackName));
                            handler.waitForProgress();
                            // Removing before posting keeps only one timeout queued; without the
                            // remove, each retry would add another 20-second timer next to the
                            // earlier ones.
                            handler.mainHandler.removeCallbacks(handler.timeoutRunnable);
                            handler.mainHandler.postDelayed(handler.timeoutRunnable, 20000L);
                        }
                    } else {
                        System.exit(3);
                    }
                    return false;
                }
            default:
                ((FeralGoogleBillingServices) ((common.PurchasesUpdateTask) target).target).onPendingPurchasesClose((String) argument);
                return false;
        }
    }

    @Override
    public final Object then(Task task) {
        switch (taskKind) {
            case 1: {
                BackupSyncManager syncManager = (BackupSyncManager) target;
                ArrayList missingLocalFiles = (ArrayList) argument;
                syncManager.getClass();
                // A non-empty list means files must be collected first; that work is chained to
                // TaskResultHandler kind 1, which runs the same processBackupState and
                // finishDriveSync steps when it completes.
                if (!missingLocalFiles.isEmpty()) {
                    syncManager.cloudClient.collectAll(missingLocalFiles)
                            .continueWith(new TaskResultHandler(syncManager, 1));
                } else if (!syncManager.destroyed) {
                    syncManager.processBackupState(true);
                    // finishDriveSync runs only if processBackupState(true) left syncing false.
                    if (!syncManager.syncing) {
                        syncManager.parentActivity.finishDriveSync();
                    }
                }
                return null;
            }
            case 2: {
                BackupSyncManager syncManager = (BackupSyncManager) target;
                syncManager.getClass();
                DriveFolder result = (DriveFolder) argument;
                // Only a folder result replaces cloudRoot; otherwise the earlier value stays,
                // which may be null.
                if (result.isFolder()) {
                    syncManager.cloudRoot = result;
                }
                return null;
            }
            case 3: {
                FeralCloudDrive cloudDrive = (FeralCloudDrive) target;
                cloudDrive.getClass();
                // A failed task or a null rootFolder yields null instead of a follow-up task.
                if (task.isSuccessful()) {
                    DriveNode rootFolder = cloudDrive.rootFolder;
                    if (rootFolder != null) {
                        // The listing of "feral.lock" is chained to a NotifyContinuation of kind
                        // 1, and that chained task becomes this continuation's result.
                        return rootFolder.listChildren("feral.lock", "feral.lock", false)
                                .continueWithTask(new NotifyContinuation(argument, 1));
                    }
                }
                return null;
            }
            case 4: {
                FeralCloudDrive cloudDrive = (FeralCloudDrive) target;
                cloudDrive.getClass();
                DriveFolder folder = (DriveFolder) argument;
                if (folder.isFolder()) {
                    cloudDrive.rootFolder = folder;
                }
                return null;
            }
            case 5: {
                File localFile = (File) target;
                Object lock = argument;
                // The result of delete is ignored, so the waiting thread is woken whether or not
                // the file was removed.
                localFile.delete();
                // notify must be called while holding the lock's monitor; it wakes one thread
                // waiting on that same object.
                synchronized (lock) {
                    lock.notify();
                }
                return null;
            }
            default: {
                FeralCloudDrive cloudDrive = (FeralCloudDrive) target;
                ArrayList pendingUploads = (ArrayList) argument;
                // The queue is drained under its own monitor, and each entry is removed whether or
                // not its sync task was created.
                synchronized (cloudDrive.missingLocalQueue) {
                    ListIterator queueIterator = cloudDrive.missingLocalQueue.listIterator();
                    while (queueIterator.hasNext()) {
                        CloudDriveTask transfer = (CloudDriveTask) queueIterator.next();
                        Task uploadTask = cloudDrive.syncFile(transfer);
                        if (uploadTask != null) {
                            pendingUploads.add(uploadTask);
                        } else {
                            // A null task sets syncFailed, but the remaining entries are still
                            // tried; for example, three queued transfers with one null leave two
                            // tasks and syncFailed true.
                            cloudDrive.syncFailed.set(true);
                        }
                        queueIterator.remove();
                    }
                }
                // collectAll runs outside the lock; once every upload completes,
                // TaskCompleteListener kind 1 calls FeralCloudDrive.finishSync.
                cloudDrive.cloudClient.collectAll(pendingUploads)
                        .addOnCompleteListener(new TaskCompleteListener(cloudDrive));
                return null;
            }
        }
    }
}
