package com.belrebex.framework;

import app.drive.DriveSession;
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
 * created under parentFolder. The completed flag is shared with the listeners.
 */
public final class CloudDriveFileUploadContinuation
implements Continuation {
    public final AtomicBoolean completed;
    public final DriveNode parentFolder;
    public final FeralCloudDrive drive;
    public final File localFile;
    public final long modifiedTime;
    public final String fileName;
    public final CloudDriveTask task;
    public final String managedFolderId;

    public CloudDriveFileUploadContinuation(FeralCloudDrive feralCloudDrive, CloudDriveTask cloudDriveTask, String str, long l, File file, AtomicBoolean atomicBoolean, DriveNode folderRef, String str2) {
        this.drive = feralCloudDrive;
        this.task = cloudDriveTask;
        this.fileName = str;
        this.modifiedTime = l;
        this.localFile = file;
        this.completed = atomicBoolean;
        this.parentFolder = folderRef;
        this.managedFolderId = str2;
    }

    @Override
    public final Object then(Task task) {
        FeralCloudDrive feralCloudDrive = this.drive;
        ArrayList fileList = (ArrayList) task.getResult();
        RunnableTask syncTask;
        if (task.isSuccessful() && fileList != null && !fileList.isEmpty()) {
            // An existing remote file is updated in place
            this.task.handle = (SyncFile) fileList.get(0);
            this.task.handle.getPath();
            this.task.handle.etag = this.fileName;
            // Stored as the decimal string of the long, so 42 becomes "42".
            this.task.handle.lastSync = Long.toString(this.modifiedTime);
            CloudDriveTask upd = this.task;
            SyncFile handle = upd.handle;
            com.google.api.services.drive.model.File metadata = handle.toDriveFile(false);
            FileContent media = new FileContent(null, this.localFile);
            UpdateFileCall upd_request = new UpdateFileCall(handle, metadata, media);
            syncTask = handle.service.submit(upd_request);
            syncTask.addOnCompleteListener(new CloudDriveUploadListener(feralCloudDrive, this.task, this.completed, 3));
        } else {
            String taskId = this.task.remoteName;
            String modified = Long.toString(this.modifiedTime);
            DriveSession account = feralCloudDrive.cloudClient;
            SyncFile newHandle = new SyncFile(account, this.parentFolder, taskId, this.fileName, this.managedFolderId, modified);
            CloudDriveTask upd2 = this.task;
            upd2.handle = newHandle;
            com.google.api.services.drive.model.File metadata = newHandle.toDriveFile(true);
            FileContent media = new FileContent(null, this.localFile);
            CreateFileCall upd_request = new CreateFileCall(newHandle, metadata, media);
            syncTask = newHandle.service.submit(upd_request);
            // CloudDriveUploadListener handles kinds 3 and 4 identically, so the kind only tells
            // the two paths apart.
            syncTask.addOnCompleteListener(new CloudDriveUploadListener(feralCloudDrive, this.task, this.completed, 4));
        }
        // The create or update request is returned, so later chained steps wait for the transfer
        // itself.
        return syncTask;
    }
}
