/*
 * Runs one folder listing on the calling thread. Kind 0 hands the work to FileListCall, and every
 * other kind collects subfolders into a fresh list. A failed listing sets the folder's status to
 * the classified error and rethrows, so the task fails.
 */
package app.drive;

import callbacks.FolderListCallback;
import listing.FileListCall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Kind 0 lists all files of folder as SyncFiles; kind 1 lists its subfolders matching the query as
 * DriveFolders.
 */
public final class DriveQueryCall implements Callable {
    public final int kind;
    public final DriveFolder folder;
    public final ArrayList<String> query;

    public DriveQueryCall(int kind, DriveFolder folder, ArrayList<String> query) {
        this.kind = kind;
        this.folder = folder;
        this.query = query;
    }

    @Override
    public final Object call() throws IOException {
        if (kind == 0) {
            return new FileListCall(folder, query, null).call();
        }
        ArrayList matches = new ArrayList();
        try {
            // folderName is null, so every listed subfolder matches and is also recorded in
            // foldersByName.
            folder.collectFiles(query, new FolderListCallback(folder, null, matches, 11));
        } catch (IOException e) {
            folder.status.set(DriveSession.classifyError(e));
            throw e;
        }
        return matches;
    }
}
