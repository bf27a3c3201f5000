/*
 * Local record of one synced Drive file. It holds the Drive id, etag, last sync value, folder path
 * and name, the owning DriveNode and session, and an atomic ResultCode. The call classes reset
 * that status to Success and set it on failure. The create, update, move, download and delete
 * calls all read this record, and toDriveFile turns it into Drive metadata with app properties.
 */
package app.drive;

import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class SyncFile {
    public String fileId;
    public String etag;
    public String lastSync;
    public final String folderPath;
    public final String name;
    public DriveSession service;
    public final AtomicReference status = new AtomicReference(ResultCode.Success);
    public DriveNode parent;

    /**
     * Used for a file not yet in Drive; fileId stays null until CreateFileCall stores the created
     * id.
     */
    public SyncFile(DriveSession driveSession, DriveNode parent, String name, String etag, String folderPath, String lastSync) {
        this(parent, name, etag, folderPath, lastSync);
        this.service = driveSession;
        this.fileId = null;
    }

    public SyncFile(DriveSession driveSession, String fileId, DriveNode parent, String name, String etag, String folderPath, String lastSync) {
        this(parent, name, etag, folderPath, lastSync);
        this.service = driveSession;
        this.fileId = fileId;
    }

    /**
     * This constructor sets neither service nor fileId. The call classes reach Drive through
     * service.drive, so they need a record built with one of the other constructors or a later
     * assignment.
     */
    public SyncFile(DriveNode parent, String name, String etag, String folderPath, String lastSync) {
        this.etag = etag;
        this.folderPath = folderPath;
        this.name = name;
        this.parent = parent;
        this.lastSync = lastSync;
    }

    public final ResultCode getStatus() {
        return (ResultCode) this.status.get();
    }

    /**
     * ETAG holds etag and SAVE_TYPE holds folderPath, while LAST_SYNC is added only when lastSync
     * is non-null. Parents are set only for a new file that has a parent, from that parent's
     * fileId. Moves and updates leave them to setAddParents and setRemoveParents.
     */
    public final com.google.api.services.drive.model.File toDriveFile(boolean isNew) {
        com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
        ArrayMap<String, String> properties = new ArrayMap<>();
        properties.put("ETAG", this.etag);
        properties.put("SAVE_TYPE", this.folderPath);

        if (this.lastSync != null) {
            properties.put("LAST_SYNC", this.lastSync);
        }

        file.setAppProperties(properties);
        file.setName(this.name);

        if (this.parent != null && isNew) {
            ArrayList<String> parentIds = new ArrayList<>();
            parentIds.add(((DriveFolder)this.parent).fileId);
            file.setParents(parentIds);
        }

        return file;
    }

    /**
     * ("", "a.sav") gives "a.sav" and ("slot1", "a.sav") gives "slot1/a.sav". childrenByName keys
     * instead join folderPath and name with no separator.
     */
    public final String getPath() {
        if (this.folderPath.isEmpty()) {
            return this.name;
        }
        return this.folderPath + "/" + this.name;
    }
}
