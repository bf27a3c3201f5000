/*
 * Queries Drive for subfolders of a DriveFolder and records the outcome in DriveSession.cache
 * under lookupKey. The entry is first marked IsBeingCreatedOrLocated, and matching files then go
 * to a FolderListCallback that fills matches. The entry then becomes CouldNotBeCreatedOrLocated if
 * nothing matched, or IsInDrive otherwise, and notifyAll wakes waiting lookups. On failure the
 * folder status is set from classifyError, the key is released the same way and the exception is
 * rethrown.
 */
package app.drive;

import android.util.Pair;

import callbacks.FolderListCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class FolderQueryCall implements Callable {
    public final DriveFolder folder;
    public final Pair lookupKey;
    public final String folderName;
    public final ArrayList matches;

    public FolderQueryCall(DriveFolder folder, Pair lookupKey, String folderName, ArrayList matches) {
        this.folder = folder;
        this.lookupKey = lookupKey;
        this.folderName = folderName;
        this.matches = matches;
    }

    @Override
    public final Object call() throws IOException {
        synchronized (DriveSession.cache) {
            DriveSession.cache.put(this.lookupKey, new Pair<>(LocateMode.IsBeingCreatedOrLocated, null));
        }

        ArrayList<String> queryList = new ArrayList<>();
        // The name clause is added only when foldersByName is non-empty. With an empty map the
        // query asks for every subfolder, and folderName still goes to the callback.
        if (this.folderName != null && !this.folderName.isEmpty() && !this.folder.foldersByName.isEmpty()) {
            queryList.add("name = '" + this.folderName.replace("\\", "\\\\").replace("'", "\\'") + "'");
        }
        queryList.add("mimeType = 'application/vnd.google-apps.folder'");

        try {
            this.folder.collectFiles(queryList, new FolderListCallback(this.folder, this.folderName, this.matches, 11));
            synchronized (DriveSession.cache) {
                if (this.matches.isEmpty()) {
                    DriveSession.cache.put(this.lookupKey, new Pair<>(LocateMode.CouldNotBeCreatedOrLocated, null));
                } else {
                    // The entry holds the folder only for a single match. With two or more it
                    // holds IsInDrive and null, which FolderLookupCall resolves by scanning for
                    // the per-name keys written below.
                    DriveFolder singleMatch = this.matches.size() == 1 ? (DriveFolder) this.matches.get(0) : null;
                    DriveSession.cache.put(this.lookupKey, new Pair<>(LocateMode.IsInDrive, singleMatch));
                    for (DriveNode match : (ArrayList<DriveNode>) this.matches) {
                        String matchName = match.name;
                        // Each match whose name differs from folderName gets its own key (name,
                        // parent fileId), so a later lookup by that name can be answered from the
                        // cache.
                        if (!matchName.equals(this.folderName)) {
                            DriveSession.cache.put(new Pair<>(matchName, this.folder.fileId), new Pair<>(LocateMode.IsInDrive, (DriveFolder) match));
                        }
                    }
                }
                DriveSession.cache.notifyAll();
            }
            return this.matches;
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
