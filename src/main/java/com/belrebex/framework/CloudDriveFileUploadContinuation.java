package com.belrebex.framework;

import clouddrive.DriveClient;
import clouddrive.DriveFileHandle;
import clouddrive.FileCreateRequest;
import clouddrive.FileUpdateRequest;
import clouddrive.FolderRef;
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
    public final FolderRef parentFolder;
    public final FeralCloudDrive drive;
    public final File localFile;
    public final long modifiedTime;
    public final String fileName;
    public final CloudDriveTask task;
    public final String managedFolderId;

    public CloudDriveFileUploadContinuation(FeralCloudDrive feralCloudDrive, CloudDriveTask cloudDriveTask, String str, long l, File file, AtomicBoolean atomicBoolean, FolderRef folderRef, String str2) {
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
        BackgroundTask syncTask;
        if (task.isSuccessful() && fileList != null && !fileList.isEmpty()) {
            // An existing remote file is updated in place
            this.task.fileHandle = (DriveFileHandle) fileList.get(0);
            this.task.fileHandle.getPath();
            this.task.fileHandle.name = this.fileName;
            // Stored as the decimal string of the long, so 42 becomes "42".
            this.task.fileHandle.modifiedTime = Long.toString(this.modifiedTime);
            CloudDriveTask upd = this.task;
            DriveFileHandle handle = upd.fileHandle;
            com.google.api.services.drive.model.File metadata = handle.buildMetadata(false);
            FileContent media = new FileContent(null, this.localFile);
            FileUpdateRequest upd_request = new FileUpdateRequest(handle, metadata, media);
            syncTask = handle.client.execute(upd_request);
            syncTask.addOnCompleteListener(new CloudDriveUploadListener(feralCloudDrive, this.task, this.completed, 3));
        } else {
            String taskId = this.task.id;
            String modified = Long.toString(this.modifiedTime);
            DriveClient account = feralCloudDrive.driveClient;
            DriveFileHandle newHandle = new DriveFileHandle(account, this.parentFolder, taskId, this.fileName, this.managedFolderId, modified);
            CloudDriveTask upd2 = this.task;
            upd2.fileHandle = newHandle;
            com.google.api.services.drive.model.File metadata = newHandle.buildMetadata(true);
            FileContent media = new FileContent(null, this.localFile);
            FileCreateRequest upd_request = new FileCreateRequest(newHandle, metadata, media);
            syncTask = newHandle.client.execute(upd_request);
            // CloudDriveUploadListener handles kinds 3 and 4 identically, so the kind only tells
            // the two paths apart.
            syncTask.addOnCompleteListener(new CloudDriveUploadListener(feralCloudDrive, this.task, this.completed, 4));
        }
        // The create or update request is returned, so later chained steps wait for the transfer
        // itself.
        return syncTask;
    }
}
