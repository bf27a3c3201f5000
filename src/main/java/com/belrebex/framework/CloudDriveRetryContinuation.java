package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class CloudDriveRetryContinuation implements Continuation {
    public final FeralCloudDrive drive;
    public final String localPath;
    public final boolean recursive;

    public CloudDriveRetryContinuation(FeralCloudDrive drive, String localPath, boolean recursive) {
        this.drive = drive;
        this.localPath = localPath;
        this.recursive = recursive;
    }

    @Override
    public final Object then(Task task) {
        // The incoming task's outcome is ignored. Until rootFolder is known, CloudDriveRequest(0) runs
        // on the drive client instead of fetching localPath.
        return drive.rootFolder != null ? drive.fetchSource(localPath, recursive) : drive.cloudClient.submit(new CloudDriveRequest(0));
    }
}
