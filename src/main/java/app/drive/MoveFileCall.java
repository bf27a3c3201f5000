/*
 * Moves a SyncFile's Drive file from oldParent to its current parent with one update request. The
 * request sends the metadata from toDriveFile(false), adds the new parent's id and removes the old
 * one. The returned id is stored back. On IOException the status is set from classifyError and the
 * exception is rethrown.
 */
package app.drive;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class MoveFileCall implements Callable {
    public final DriveNode oldParent;
    public final SyncFile syncFile;

    public MoveFileCall(SyncFile syncFile, DriveNode oldParent) {
        this.syncFile = syncFile;
        this.oldParent = oldParent;
    }

    @Override
    public final Object call() throws IOException {
        this.syncFile.status.set(ResultCode.Success);
        // false keeps parents out of the metadata, because the parent change goes through
        // setAddParents and setRemoveParents.
        com.google.api.services.drive.model.File driveFileInfo = this.syncFile.toDriveFile(false);

        try {
            this.syncFile.fileId = this.syncFile.service.drive.files()
                    .update(this.syncFile.fileId, driveFileInfo)
                    .setAddParents(((DriveFolder) this.syncFile.parent).fileId)
                    .setRemoveParents(((DriveFolder) this.oldParent).fileId)
                    .execute()
                    .getId();

        } catch (IOException ex) {
            this.syncFile.status.set(DriveSession.classifyError(ex));
            throw ex;
        }
        return null;
    }
}
