/*
 * Coordinates a backup sync between local files and a cloud drive folder named after the app's
 * package. syncWithCloud finds that folder on the first pass, and on later passes waits on batches
 * of tasks through the drive session. onSyncStep is the re-entry point after each step: it resets
 * the syncing flag, starts the cloud sync at most once and tells the parent activity to finish
 * when nothing was started. Dialog answers are forwarded to a UiActionRunnable on the session's
 * executor. A volatile destroyed flag stops processBackupState.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogCallback;
import com.belrebex.framework.fragments.FeralCommonDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class BackupSyncManager implements DialogCallback {
    public static final Object syncLock = new Object();
    public final FeralGameActivity activity;
    public final FeralGameActivity parentActivity;
    /**
     * The upload, download and delete queues and the metadata map start with capacity 2 and grow
     * as entries are added; syncWithCloud and processBackupState read them.
     */
    public final ArrayList pendingUploads;
    public final ArrayList pendingDownloads;
    public final ArrayList pendingDeletes;
    public final HashMap pendingMetadata;
    public final String packageName;
    public final app.drive.DriveSession cloudClient;
    /**
     * Set by onSyncStep before it calls syncWithCloud, so onSyncStep starts the cloud sync at most
     * once per manager.
     */
    public boolean syncStarted;
    public boolean syncing;
    public app.drive.DriveFolder cloudRoot;
    /**
     * Volatile so that a value set on another thread is seen by processBackupState, which does
     * nothing once it is true.
     */
    public volatile boolean destroyed;

    public BackupSyncManager(FeralGameActivity activity, FeralGameActivity parentActivity) {
        this.activity = activity;
        this.parentActivity = parentActivity;
        this.pendingUploads = new ArrayList(2);
        this.pendingDownloads = new ArrayList(2);
        this.pendingDeletes = new ArrayList(2);
        this.pendingMetadata = new HashMap(2);
        this.packageName = activity.getPackageName();
        this.cloudRoot = null;
        this.cloudClient = new app.drive.DriveSession(activity, false);
        this.syncing = false;
        // Makes sure the local feral_backup directory exists under the app's files directory; an
        // existing directory is left as is and the result of mkdirs is ignored.
        new File(activity.getFilesDir(), "feral_backup").mkdirs();
    }

    @Override
    public final boolean onDialogResult(FeralCommonDialog dialog, int id, int which, Object[] args) {
        // The chosen button index goes to a UiActionRunnable that runs on the drive session's
        // executor rather than on the caller's thread.
        UiActionRunnable uiActionRunnable = new UiActionRunnable(this, which, 0);
        new TaskExecutor(this.cloudClient.executor).execute(uiActionRunnable);
        return false;
    }

    /**
     * Returns true only when ensureDrive succeeds and asynchronous work was queued; onSyncStep
     * treats false as nothing started and finishes the drive sync at once.
     */
    public final boolean syncWithCloud() {
        boolean started = false;
        app.drive.DriveSession driveClient = this.cloudClient;
        if (driveClient.ensureDrive()) {
            started = true;
            // With no root folder known yet, this pass only looks up the folder named after the
            // package and chains the result into an ActionDispatcher and a CompletionListener; the
            // pending queues are not read on this pass.
            if (this.cloudRoot == null) {
                driveClient.getClass();
                app.drive.DriveFolder driveFolder = new app.drive.DriveFolder(driveClient, null, this.packageName);
                driveFolder.findFolder().continueWith(new ActionDispatcher(2, this, driveFolder)).addOnCompleteListener(new CompletionListener(this, 0));
            } else {
                ArrayList tasks = new ArrayList();
                Iterator it = this.pendingMetadata.values().iterator();
                if (it.hasNext()) {
                    it.next().getClass();
                    throw new ClassCastException();
                }
                if (!tasks.isEmpty()) {
                    driveClient.collectAll(tasks).addOnCompleteListener(new CompletionListener(this, 1));
                } else {
                    ArrayList downloadTasks = new ArrayList();
                    ArrayList metadataTasks = new ArrayList();
                    Iterator it2 = this.pendingDownloads.iterator();
                    if (it2.hasNext()) {
                        it2.next().getClass();
                        throw new ClassCastException();
                    }
                    Iterator it3 = this.pendingMetadata.values().iterator();
                    if (it3.hasNext()) {
                        it3.next().getClass();
                        throw new ClassCastException();
                    }
                    // After every download task in the batch completes, the metadata task list is
                    // handed to an ActionDispatcher.
                    driveClient.collectAll(downloadTasks).continueWith(new ActionDispatcher(1, this, metadataTasks));
                }
            }
        }
        return started;
    }

    /**
     * Example: a call with step 2 after syncStarted is already true leaves started false, so
     * finishDriveSync runs on the parent activity. Only step 1 processes backup state first,
     * passing the current syncStarted value.
     */
    public final void onSyncStep(int step) {
        boolean started = false;
        this.syncing = false;
        if (step == 1) {
            processBackupState(this.syncStarted);
        }
        // The first step that finds the drive available sets syncStarted before calling
        // syncWithCloud, so later steps skip this branch.
        if (!this.syncStarted && this.cloudClient.ensureDrive()) {
            this.syncStarted = true;
            started = syncWithCloud();
        }
        if (!started) {
            this.parentActivity.finishDriveSync();
        }
    }

    /**
     * synchronous chooses how a remaining syncing state is handled: true queues a
     * DeferredActionRunnable through the activity's runOrQueue, and false calls onSyncStep(2)
     * directly.
     */
    public final void processBackupState(boolean synchronous) {
        if (!this.destroyed) {
            this.syncing = false;
            if (this.pendingDownloads.size() > 0) {
                if (!synchronous) {
                    this.pendingDownloads.get(0).getClass();
                    throw new ClassCastException();
                }
                if (this.pendingDownloads.get(0) == null) {
                    this.activity.getFilesDir();
                    throw null;
                }
                throw new ClassCastException();
            }
            if (this.syncing) {
                if (synchronous) {
                    this.activity.runOrQueue(true, new DeferredActionRunnable(this, 0));
                    return;
                }
                onSyncStep(2);
            }
        }
    }
}
