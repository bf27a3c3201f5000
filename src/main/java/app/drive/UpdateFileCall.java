/*
 * Uploads new metadata and content to an existing Drive file, adds the parent folder's id as a
 * parent and stores the returned id. The name and folderPath are read before the request.
 * Afterwards forgetFile followed by childrenByName.put under folderPath + name re-registers the
 * file in its parent. Status is reset to Success first, set by classifyError if anything throws
 * IOException, and the exception is rethrown.
 */
package app.drive;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class UpdateFileCall implements Callable {
    public final SyncFile syncFile;
    public final File metadata;
    public final FileContent content;

    public UpdateFileCall(SyncFile syncFile, File metadata, FileContent content) {
        this.syncFile = syncFile;
        this.metadata = metadata;
        this.content = content;
    }

    @Override
    public final Object call() throws IOException {
        String name = this.syncFile.name;
        String folderPath = this.syncFile.folderPath;

        this.syncFile.status.set(ResultCode.Success);
        try {
            this.syncFile.fileId = this.syncFile.service.drive.files()
                    .update(this.syncFile.fileId, this.metadata, this.content)
                    .setAddParents(((DriveFolder) this.syncFile.parent).fileId)
                    .execute()
                    .getId();

            this.metadata.toPrettyString();
            this.syncFile.parent.forgetFile(folderPath, name);
            ((DriveFolder) this.syncFile.parent).childrenByName.put(folderPath + name, this.syncFile);

        } catch (IOException ex) {
            this.syncFile.status.set(DriveSession.classifyError(ex));
            throw ex;
        }
        return null;
    }
}
