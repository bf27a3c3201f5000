package com.belrebex.framework;

import app.drive.ResultCode;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion listener that ends a drive task when its transfer failed, by either measure.
 */
public final class CloudDriveRemoveOnFailure implements OnCompleteListener<Object> {
    public final FeralCloudDrive drive;
    public final CloudDriveTask task;

    public CloudDriveRemoveOnFailure(FeralCloudDrive drive, CloudDriveTask task) {
        this.drive = drive;
        this.task = task;
    }

    @Override
    public final void onComplete(Task<Object> task) {
        CloudDriveTask driveTask = this.task;
        // A non-Success handle status or an unsuccessful Task both count as failure. On success
        // the task stays in downloadQueue.
        if (driveTask.handle.getStatus() != ResultCode.Success || !task.isSuccessful()) {
            this.drive.downloadQueue.remove(driveTask);
            this.drive.checkTransferResult(driveTask);
        }
    }
}
