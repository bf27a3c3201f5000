/*
 * Second stage of an upload chain: it turns a lookup Task's list of remote matches into an update
 * or create call on a SyncFile service, and returns that call's task. A caller chaining with
 * continueWithTask therefore waits for the upload itself. Both branches first store the SyncFile
 * in task.handle, which the CloudDriveUploadListener attached afterwards reads. Kind 3 follows an
 * update and kind 4 a create; both take the listener's status-check branch.
 */
package com.belrebex.framework;

import app.drive.SyncFile;
import app.drive.CreateFileCall;
import app.drive.UpdateFileCall;
import app.drive.DriveNode;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts on a remote lookup for the file. A match is updated in place; otherwise a new file is
 * created under parentFolder. The failed flag is shared with the listeners.
 */
public final class CloudDriveFileUploadContinuation
implements Continuation {
    public final AtomicBoolean failed;
    public final DriveNode parentFolder;
    public final FeralCloudDrive drive;
    public final File localFile;
    /**
     * Stored on the remote file as its decimal string, for example 12345 becomes "12345" in
     * lastSync.
     */
    public final long modifiedTime;
    public final String etag;
    public final CloudDriveTask task;
    public final String folderPath;

    public CloudDriveFileUploadContinuation(FeralCloudDrive feralCloudDrive, CloudDriveTask cloudDriveTask, String etag, long modifiedTime, File file, AtomicBoolean failed, DriveNode folderRef, String folderPath) {
        this.drive = feralCloudDrive;
        this.task = cloudDriveTask;
        this.etag = etag;
        this.modifiedTime = modifiedTime;
        this.localFile = file;
        this.failed = failed;
        this.parentFolder = folderRef;
        this.folderPath = folderPath;
    }

    @Override
    public final Object then(Task task) {
        FeralCloudDrive feralCloudDrive = this.drive;
        ArrayList fileList = (ArrayList) task.getResult();
        RunnableTask syncTask;
        // Only the first match is used. A failed lookup, a null list or an empty list all lead to
        // creating a new file.
        if (task.isSuccessful() && fileList != null && !fileList.isEmpty()) {
            // An existing remote file is updated in place
            this.task.handle = (SyncFile) fileList.get(0);
            this.task.handle.getPath();
            // etag and lastSync are written onto the handle before toDriveFile(false) builds the
            // metadata, so the update carries the new values.
            this.task.handle.etag = this.etag;
            this.task.handle.lastSync = Long.toString(this.modifiedTime);
            SyncFile handle = this.task.handle;
            com.google.api.services.drive.model.File metadata = handle.toDriveFile(false);
            FileContent media = new FileContent(null, this.localFile);
            UpdateFileCall updateCall = new UpdateFileCall(handle, metadata, media);
            syncTask = handle.service.submit(updateCall);
            // The same failed flag is passed on, so a bad upload status recorded by the listener
            // is visible to the other listeners of this transfer.
            syncTask.addOnCompleteListener(new CloudDriveUploadListener(feralCloudDrive, this.task, this.failed, 3));
        } else {
            String remoteName = this.task.remoteName;
            String modified = Long.toString(this.modifiedTime);
            // The new handle takes its service from the drive's cloudClient, and toDriveFile(true)
            // builds metadata for creation rather than update.
            SyncFile newHandle = new SyncFile(feralCloudDrive.cloudClient, this.parentFolder, remoteName, this.etag, this.folderPath, modified);
            this.task.handle = newHandle;
            com.google.api.services.drive.model.File metadata = newHandle.toDriveFile(true);
            FileContent media = new FileContent(null, this.localFile);
            CreateFileCall createCall = new CreateFileCall(newHandle, metadata, media);
            syncTask = newHandle.service.submit(createCall);
            syncTask.addOnCompleteListener(new CloudDriveUploadListener(feralCloudDrive, this.task, this.failed, 4));
        }
        // Returning the submitted call's task lets a continueWithTask chain complete only when the
        // upload completes.
        return syncTask;
    }
}
