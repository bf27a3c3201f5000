/*
 * Completion listener for Drive upload stages, with behaviour picked by kind. Kind 2, set by the
 * three-argument constructor, ends the transfer by passing the task to drive.checkTransferResult.
 * Every other kind checks the status of task.handle and, on anything but Success, raises
 * drive.syncFailed and the failed flag. Passing the same failed flag to several instances links
 * them: a failure recorded by a status check is what the kind 2 instance for that transfer reads.
 */
package com.belrebex.framework;

import app.drive.SyncFile;
import app.drive.ResultCode;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CloudDriveUploadListener implements OnCompleteListener {
    /**
     * Only 2 has its own branch. The upload continuation uses 3 and 4, and these, like 0, 1 and
     * any other value, share the status-check branch.
     */
    public final int kind;
    public final FeralCloudDrive drive;
    public final CloudDriveTask task;
    public final AtomicBoolean failed;

    public CloudDriveUploadListener(FeralCloudDrive feralCloudDrive, CloudDriveTask cloudDriveTask, AtomicBoolean failed, int kind) {
        this.kind = kind;
        this.drive = feralCloudDrive;
        this.task = cloudDriveTask;
        this.failed = failed;
    }

    public CloudDriveUploadListener(FeralCloudDrive feralCloudDrive, AtomicBoolean failed, CloudDriveTask cloudDriveTask) {
        this.kind = 2;
        this.drive = feralCloudDrive;
        this.failed = failed;
        this.task = cloudDriveTask;
    }

    @Override
    public final void onComplete(Task task) {
        switch (kind) {
            case 2: {
                // Finishes the transfer; the flag tells whether it failed
                CloudDriveTask currentTask = this.task;
                if (!this.failed.get()) {
                    SyncFile handle = currentTask.handle;
                    if (handle != null) {
                        handle.getPath();
                    }
                } else {
                    String id = currentTask.remoteName;
                }
                // Runs whether or not the transfer failed, so the drive always learns that this
                // transfer has ended.
                drive.checkTransferResult(currentTask);
            } break;
            case 0:
            case 1:
            case 3:
            default: {
                SyncFile handle = this.task.handle;
                // handle must be non-null here. The upload continuation sets it before
                // attaching this listener.
                if (handle.getStatus() == ResultCode.Success) {
                    handle.getPath();
                } else {
                    handle.getPath();
                    handle.getStatus().toString();
                    drive.syncFailed.set(true);
                    failed.set(true);
                }
            } break;
        }
    }
}
