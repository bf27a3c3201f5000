/*
 * Continuation used in the cloud drive's task chains, with mode picking one of three steps. Mode 1
 * checks a lookup result and stores it as the drive's root folder. Mode 0 starts one download per
 * queued task and, after all of them complete, chains a mode 2 continuation. Mode 2 processes the
 * downloaded files.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;

import common.StreamProvider;
import app.drive.DownloadFileCall;
import app.drive.SyncFile;
import app.drive.DriveNode;

public final class CloudDriveContinuation implements Continuation {
    public final int mode;
    public final FeralCloudDrive drive;

    public CloudDriveContinuation(FeralCloudDrive feralCloudDrive, int mode) {
        this.mode = mode;
        this.drive = feralCloudDrive;
    }

    @Override
    public final Object then(Task task) throws IOException {
        FeralCloudDrive feralCloudDrive = this.drive;
        switch (this.mode) {
            case 0:
                feralCloudDrive.getClass();
                ArrayList downloadTasks = new ArrayList();
                // Null entries in the download queue are skipped. Each download streams through a
                // StreamProvider and gets a CloudDriveRemoveOnFailure listener bound to its task.
                for (CloudDriveTask cloudDriveTask : (ArrayList<CloudDriveTask>) feralCloudDrive.downloadQueue) {
                    if (cloudDriveTask != null) {
                        SyncFile fileHandle = cloudDriveTask.handle;
                        StreamProvider streamProvider = new StreamProvider(feralCloudDrive, 7, cloudDriveTask, false);
                        fileHandle.getClass();
                        DownloadFileCall downloadCall = new DownloadFileCall(fileHandle, streamProvider);
                        RunnableTask downloadTask = fileHandle.service.submit(downloadCall);
                        downloadTask.addOnCompleteListener(new CloudDriveRemoveOnFailure(feralCloudDrive, cloudDriveTask));
                        downloadTasks.add(downloadTask);
                    }
                }
                // collectAll waits for the whole batch, so processDownloads runs once, after every
                // download has finished.
                feralCloudDrive.cloudClient.collectAll(downloadTasks).continueWith(new CloudDriveContinuation(feralCloudDrive, 2));
                return null;
            case 1:
                feralCloudDrive.getClass();
                // A failed task, a null result or a node that is not a folder throws IOException.
                // A continuation that throws fails the task chained from it, so rootFolder is set
                // only on success.
                if (!task.isSuccessful() || task.getResult() == null || !((DriveNode) task.getResult()).isFolder()) {
                    throw new IOException("findOrCreateRootFolder() failed");
                }
                feralCloudDrive.rootFolder = (DriveNode) task.getResult();
                return null;
            default:
                FeralCloudDrive.processDownloads(feralCloudDrive);
                return null;
        }
    }
}
