/*
 * Takes a snapshot of a DriveFolder's entries. Mode 0 returns a new list of the SyncFile values in
 * childrenByName, and any other mode returns a new list of the nodes in foldersByName. Each call
 * builds a fresh ArrayList, so the returned list is separate from the folder's maps.
 */
package app.drive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

public final class EntriesCall implements Callable {
    public final int mode;
    public final DriveFolder folder;

    public EntriesCall(DriveFolder folder, int mode) {
        this.mode = mode;
        this.folder = folder;
    }

    @Override
    public final Object call() {
        ArrayList results;

        switch (mode) {
            case 0:
                results = new ArrayList<SyncFile>();
                for (SyncFile syncFile : (Collection<SyncFile>) folder.childrenByName.values()) {
                    results.add(syncFile);
                }
                return results;

            default:
                results = new ArrayList<DriveNode>();
                for (DriveNode folderNode : (Collection<DriveNode>) folder.foldersByName.values()) {
                    results.add(folderNode);
                }
                break;
        }
        return results;
    }
}
