/*
 * Downloads the Drive content for a SyncFile's fileId into a stream opened from the
 * StreamProvider, and try-with-resources closes that stream either way. If opening, downloading or
 * closing throws IOException, status is set by DriveSession.classifyError and the exception is
 * rethrown.
 */
package app.drive;

import common.StreamProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public final class DownloadFileCall implements Callable {
    public final StreamProvider target;
    public final SyncFile syncFile;

    public DownloadFileCall(SyncFile syncFile, StreamProvider target) {
        this.syncFile = syncFile;
        this.target = target;
    }

    @Override
    public final Object call() throws IOException {
        this.syncFile.status.set(ResultCode.Success);
        try (OutputStream outputStream = this.target.openOutputStream()) {
            this.syncFile.service.drive.files().get(this.syncFile.fileId).executeMediaAndDownloadTo(outputStream);
        } catch (IOException ex) {
            this.syncFile.status.set(DriveSession.classifyError(ex));
            throw ex;
        }
        return null;
    }
}
