/*
 * Uploads a new Drive file with the given metadata and content and stores the returned id on the
 * SyncFile. It then records the SyncFile in its parent DriveFolder's childrenByName under
 * folderPath + name, with no separator. If the request throws, status is set from
 * DriveSession.classifyError and the exception is rethrown.
 */
package app.drive;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class CreateFileCall implements Callable {
    public final SyncFile syncFile;
    public final File metadata;
    public final FileContent content;

    public CreateFileCall(SyncFile syncFile, File metadata, FileContent content) {
        this.syncFile = syncFile;
        this.metadata = metadata;
        this.content = content;
    }

    @Override
    public final Object call() throws IOException {
        // Resetting first keeps a failure code left by an earlier call on this SyncFile from
        // surviving a successful upload.
        this.syncFile.status.set(ResultCode.Success);
        try {
            this.syncFile.fileId = this.syncFile.service.drive.files()
                    .create(this.metadata, this.content)
                    .execute()
                    .getId();

            this.metadata.toPrettyString();
            ((DriveFolder) this.syncFile.parent).childrenByName.put(this.syncFile.folderPath + this.syncFile.name, this.syncFile);
        } catch (IOException ex) {
            this.syncFile.status.set(DriveSession.classifyError(ex));
            throw ex;
        }
        return null;
    }
}
