/*
 * Chains one transfer onto an earlier Drive task. When that task ends, then checks that the
 * source's folder and the drive's root folder are known, and starts either the archive upload or a
 * single-file sync, returning that Task. The earlier task's own result and success are not
 * examined.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class CloudDriveTransferContinuation
implements Continuation {
    public final int kind;
    public final FeralCloudDrive drive;
    public final CloudDriveTask task;

    public CloudDriveTransferContinuation(FeralCloudDrive drive, CloudDriveTask task, int kind) {
        this.kind = kind;
        this.drive = drive;
        this.task = task;
    }

    @Override
    public final Object then(Task task) {
        CloudDriveFileInfo entry = this.task.source;
        Task result = null;
        // An entry without data, or a missing root folder, marks the whole sync failed and returns
        // null instead of a task.
        if (entry != null && entry.folder == null) {
            this.drive.syncFailed.set(true);
        } else if (this.drive.rootFolder == null) {
            this.drive.syncFailed.set(true);
        } else {
            // Kind 0 uploads the archive, and any other kind syncs a single file.
            if (this.kind != 0) {
                result = this.drive.syncFile(this.task);
            } else {
                result = this.drive.uploadArchive(this.task);
            }
        }
        return result;
    }
}
