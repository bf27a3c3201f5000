package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class CloudDriveRetryContinuation implements Continuation {
    public final FeralCloudDrive drive;
    public final String fileId;
    public final boolean retry;

    public CloudDriveRetryContinuation(FeralCloudDrive drive, String fileId, boolean retry) {
        this.drive = drive;
        this.fileId = fileId;
        this.retry = retry;
    }

    @Override
    public final Object then(Task task) {
        FeralCloudDrive feralCloudDrive = this.drive;
        // The incoming task's outcome is ignored. Until rootFolder is known, CloudDriveRequest(0) runs
        // on the drive client instead of fetching fileId.
        Task result = feralCloudDrive.rootFolder != null ? feralCloudDrive.fetchSource(fileId, retry) : feralCloudDrive.cloudClient.submit(new CloudDriveRequest(0));
        return result;
    }
}
