/*
 * Completion listener with two modes, chosen by the constructor that builds it. The File
 * constructor sets kind 0, which runs when a transfer ends, deletes the local file and hands the
 * task to drive.checkTransferResult. The list constructor sets kind 1, which reads the status of
 * task.handle and, on anything but Success, raises both the drive-wide syncFailed flag and the
 * failed flag. Callers can pass the same failed AtomicBoolean to several listeners of one
 * transfer, so a failure recorded in kind 1 is what kind 0 later reads.
 */
package com.belrebex.framework;

import app.drive.SyncFile;
import app.drive.ResultCode;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CloudDriveCleanupListener
implements OnCompleteListener {
    /**
     * Only the two constructors set this, to 0 or 1, so the default branch always handles kind 1.
     */
    public final int kind;
    public final FeralCloudDrive drive;
    /**
     * Holds a File in kind 0 and an ArrayList in kind 1, and onComplete casts it to match. Each
     * constructor fixes kind and payload type together, so the casts line up.
     */
    public final Serializable payload;
    public final AtomicBoolean failed;
    public final CloudDriveTask task;

    public CloudDriveCleanupListener(FeralCloudDrive drive, AtomicBoolean failed, CloudDriveTask task, File file) {
        this.kind = 0;
        this.drive = drive;
        this.task = task;
        this.failed = failed;
        this.payload = file;
    }

    public CloudDriveCleanupListener(FeralCloudDrive drive, CloudDriveTask task, ArrayList files, AtomicBoolean failed) {
        this.kind = 1;
        this.drive = drive;
        this.task = task;
        this.failed = failed;
        this.payload = files;
    }

    @Override
    public final void onComplete(Task task) {
        switch(this.kind) {
            case 0: {
                // Finishes the transfer and removes the local temporary file
                boolean mediaFailed = this.failed.get();
                CloudDriveTask currentTask = this.task;
                if (!mediaFailed) {
                    if (currentTask.handle != null) {
                        currentTask.handle.getPath();
                    }
                } else {
                    String id = currentTask.remoteName;
                }
                File localFile = (File)this.payload;
                // Failing to delete the file does not stop the transfer check below.
                if (!localFile.delete()) {
                    localFile.getPath();
                }
                // The transfer is checked on both the failed and the successful path, and only
                // after the local file is gone.
                drive.checkTransferResult(currentTask);
                break;
            }
            default: {
                // Requires task.handle to be non-null and files to be non-empty. Otherwise
                // this throws NullPointerException or IndexOutOfBoundsException.
                ResultCode status = this.task.handle.getStatus();
                ArrayList files = (ArrayList)this.payload;
                // The status comes from task.handle, not from the list, and only the list's first
                // element is read. The outcome of the Task passed in is not consulted.
                if (status == ResultCode.Success) {
                    ((SyncFile) files.get(0)).getPath();
                } else {
                    ((SyncFile) files.get(0)).getPath();
                    ((SyncFile) files.get(0)).getStatus().toString();
                    // Both flags are set together, so the whole drive and this transfer's later
                    // listeners each see the failure.
                    drive.syncFailed.set(true);
                    this.failed.set(true);
                }
            }
        }
        return;
    }
}
