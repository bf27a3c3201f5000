package app.drive;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Deletes the Drive file by fileId and only then passes its folderPath and name to the parent's
 * forgetFile. A failed delete skips forgetFile.
 */
public final class DeleteFileCall implements Callable {
    public final SyncFile syncFile;

    public DeleteFileCall(SyncFile syncFile) {
        this.syncFile = syncFile;
    }

    @Override
    public final Object call() throws IOException {
        this.syncFile.status.set(ResultCode.Success);
        try {
            this.syncFile.service.drive.files().delete(this.syncFile.fileId).execute();
            this.syncFile.parent.forgetFile(this.syncFile.folderPath, this.syncFile.name);
        } catch (IOException ex) {
            this.syncFile.status.set(DriveSession.classifyError(ex));
            throw ex;
        }
        return null;
    }
}
