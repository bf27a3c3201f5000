/*
 * Continues a remote file lookup with the download of the file it found. On failure it sets both
 * the task's own flag and the drive-wide syncFailed flag, then throws. On success it stores the
 * found SyncFile on the task and submits a DownloadFileCall to the file's service, writing through
 * a kind 7 StreamProvider. It then attaches a kind 1 CloudDriveUploadListener that shares the same
 * failed flag.
 */
package tasks;

import app.drive.DownloadFileCall;
import app.drive.SyncFile;
import com.belrebex.framework.CloudDriveTask;
import com.belrebex.framework.CloudDriveUploadListener;
import com.belrebex.framework.FeralCloudDrive;
import com.belrebex.framework.RunnableTask;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import common.StreamProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Kind 1: downloads the first remote file the lookup found for the task into its temp file; no
 * match fails the transfer and the sync.
 */
public final class FileLookupContinuation implements Continuation {
    public final FeralCloudDrive drive;
    public final int kind;
    public final CloudDriveTask task;
    public final AtomicBoolean failed;

    public FileLookupContinuation(FeralCloudDrive drive, int kind, CloudDriveTask task, AtomicBoolean failed) {
        this.drive = drive;
        this.kind = kind;
        this.task = task;
        this.failed = failed;
    }

    @Override
    public final Object then(Task lookup) throws IOException {
        ArrayList found = (ArrayList) lookup.getResult();
        // A failed lookup, a null result and an empty list are all treated the same way: there is
        // no file to download.
        if (!lookup.isSuccessful() || found == null || found.isEmpty()) {
            failed.set(true);
            drive.syncFailed.set(true);
            throw new IOException("No remote file " + task.remoteName);
        }
        // Only the first match is used, and task.handle keeps it.
        SyncFile handle = (SyncFile) found.get(0);
        task.handle = handle;
        // append is false, so each download overwrites the task's temp file.
        RunnableTask download = handle.service.submit(new DownloadFileCall(handle, new StreamProvider(drive, 7, task, false)));
        download.addOnCompleteListener(new CloudDriveUploadListener(drive, task, failed, 1));
        return download;
    }
}
