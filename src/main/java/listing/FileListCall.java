/*
 * Runs the folder's listing with the given query. For each reported file it builds a SyncFile from
 * the id, name and app properties, caches it in the folder's childrenByName map, and collects it
 * if it passes the name filter. The folder's status records the outcome: Success at the start, or
 * the classified error if the listing throws.
 */
package listing;

import app.drive.DriveFolder;
import app.drive.DriveSession;
import app.drive.ResultCode;
import app.drive.SyncFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Lists the folder's files as SyncFiles and caches each under folderPath + name; the listing comes
 * newest first, so the newest of equal names is kept. With a name only the files of that name are
 * returned.
 */
public final class FileListCall implements Callable {
    public final DriveFolder folder;
    public final ArrayList<String> query;
    public final String name;

    public FileListCall(DriveFolder folder, ArrayList<String> query, String name) {
        this.folder = folder;
        this.query = query;
        this.name = name;
    }

    @Override
    public final Object call() throws IOException {
        final ArrayList result = new ArrayList();
        // Set first, so a listing that succeeds leaves Success even if an earlier call had failed.
        folder.status.set(ResultCode.Success);
        try {
            folder.collectFiles(query, file -> {
                Map<String, String> properties = file.getAppProperties();
                // A file without app properties gets a null ETAG and LAST_SYNC and an empty
                // SAVE_TYPE.
                String etag = properties != null ? properties.get("ETAG") : null;
                String saveType = properties != null ? properties.get("SAVE_TYPE") : null;
                String lastSync = properties != null ? properties.get("LAST_SYNC") : null;
                SyncFile syncFile = new SyncFile(folder.service2, file.getId(), folder, file.getName(), etag, saveType != null ? saveType : "", lastSync);
                // putIfAbsent keeps the first file seen for a key; e.g. two files named slot1 in
                // folder path saves/ share the key saves/slot1, and the first one listed stays
                // cached.
                folder.childrenByName.putIfAbsent(syncFile.folderPath + syncFile.name, syncFile);
                // A null or empty name returns every file, and every file of a matching name is
                // returned even though only one of them is cached.
                if (name == null || name.isEmpty() || name.equals(syncFile.name)) {
                    result.add(syncFile);
                }
            });
        } catch (IOException e) {
            folder.status.set(DriveSession.classifyError(e));
            // Rethrown after the status is set, so callers see both the failure and its
            // classification.
            throw e;
        }
        return result;
    }
}
