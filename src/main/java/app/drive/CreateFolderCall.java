/*
 * Creates a Drive folder for a DriveFolder and keeps the shared DriveSession.cache entry for
 * lookupKey in step with the outcome. Before the request the key is marked
 * IsBeingCreatedOrLocated. Afterwards it becomes IsInDrive with the folder on success, or
 * CouldNotBeCreatedOrLocated on failure. Both outcomes call notifyAll, so threads waiting on the
 * cache in FolderLookupCall wake and re-read the entry. On success the new id is set and the
 * folder is registered in its parent's foldersByName.
 */
package app.drive;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class CreateFolderCall implements Callable {
    public final DriveFolder folder;
    public final Pair lookupKey;

    public CreateFolderCall(DriveFolder folder, Pair lookupKey) {
        this.folder = folder;
        this.lookupKey = lookupKey;
    }

    @Override
    public final Object call() throws IOException {
        synchronized (DriveSession.cache) {
            // A FolderLookupCall on the same key that sees this state falls into its waiting
            // branch instead of starting its own lookup.
            DriveSession.cache.put(this.lookupKey, new Pair<>(LocateMode.IsBeingCreatedOrLocated, null));
        }

        this.folder.status.set(ResultCode.Success);
        com.google.api.services.drive.model.File driveFileMetadata = new com.google.api.services.drive.model.File();
        driveFileMetadata.setName(this.folder.name);
        driveFileMetadata.setMimeType("application/vnd.google-apps.folder");
        // A folder without a parent is sent with the parents field left unset.
        if (this.folder.parent != null) {
            ArrayList<String> parentIds = new ArrayList<>();
            parentIds.add(((DriveFolder) this.folder.parent).fileId);
            driveFileMetadata.setParents(parentIds);
        }

        try {
            driveFileMetadata.toPrettyString();
            com.google.api.services.drive.model.File createdFile = this.folder.service2.drive.files().create(driveFileMetadata).execute();
            // A null response is turned into an IOException so it takes the catch path. That path
            // moves the cache entry out of the in-progress state and wakes any waiters.
            if (createdFile == null) {
                throw new IOException("Folder creation returned null");
            }
            this.folder.fileId = createdFile.getId();
            if (this.folder.parent != null) {
                ((DriveFolder)this.folder.parent).foldersByName.put(this.folder.name, this.folder);
            }
            synchronized (DriveSession.cache) {
                DriveSession.cache.put(this.lookupKey, new Pair<>(LocateMode.IsInDrive, this.folder));
                DriveSession.cache.notifyAll();
            }
            return this.folder;
        } catch (IOException ex) {
            this.folder.status.set(DriveSession.classifyError(ex));
            synchronized (DriveSession.cache) {
                DriveSession.cache.put(this.lookupKey, new Pair<>(LocateMode.CouldNotBeCreatedOrLocated, null));
                DriveSession.cache.notifyAll();
            }
            throw ex;
        }
    }
}
