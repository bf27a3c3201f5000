/*
 * Finds the subfolders of a DriveFolder that match a name, coordinating with other lookups through
 * the shared DriveSession.cache keyed by lookupKey. The entry's LocateMode, read under the cache
 * lock, decides what happens. A missing or failed entry is claimed and the Drive query is
 * delegated to folderQuery. IsInDrive is answered from the cache, and any in-progress state makes
 * the thread wait for a notifyAll. Results accumulate in the caller's matches list, which is also
 * returned.
 */
package app.drive;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;

public final class FolderLookupCall implements Callable {
    public final DriveFolder folder;
    public final Pair lookupKey;
    public final FolderQueryCall folderQuery;
    public final String folderName;
    public final ArrayList matches;

    public FolderLookupCall(DriveFolder folder, Pair lookupKey, FolderQueryCall folderQuery, String folderName, ArrayList matches) {
        this.folder = folder;
        this.lookupKey = lookupKey;
        this.folderQuery = folderQuery;
        this.folderName = folderName;
        this.matches = matches;
    }

    @Override
    public final Object call() throws IOException, InterruptedException {
        Pair<LocateMode, DriveFolder> cachedEntry;
        // The entry is re-read after every wake-up, because notifyAll wakes all waiters and wait
        // may return spuriously. Only the claim, cached or exception paths leave the loop.
        while (true) {
            // Check and claim happen under the cache lock. A missing entry counts as
            // CouldNotBeCreatedOrLocated, so the first caller marks the key WillBeCreatedOrLocated
            // and runs folderQuery.call() while still holding the lock.
            synchronized (DriveSession.cache) {
                cachedEntry = (Pair) DriveSession.cache.get(this.lookupKey);
                if (cachedEntry == null) {
                    cachedEntry = new Pair<>(LocateMode.CouldNotBeCreatedOrLocated, null);
                }

                LocateMode mode = cachedEntry.first;
                try {
                    switch (mode) {
                        case CouldNotBeCreatedOrLocated: {
                            DriveSession.cache.put(this.lookupKey, new Pair<>(LocateMode.WillBeCreatedOrLocated, null));
                            return this.folderQuery.call();
                        }
                        case IsInDrive: {
                            return handleCachedFolder(cachedEntry);
                        }
                        // wait releases the cache lock until CreateFolderCall or FolderQueryCall
                        // stores a final state and calls notifyAll.
                        default: {
                            // another lookup is in progress for this key
                            DriveSession.cache.wait();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    DriveSession.cache.put(this.lookupKey, new Pair<>(LocateMode.CouldNotBeCreatedOrLocated, null));
                    DriveSession.cache.notifyAll();
                    throw ex;
                }
            }
        }
    }

    /**
     * IsInDrive with a folder adds that folder to foldersByName, and also to matches when
     * folderName is null, empty or equal to its name. IsInDrive with a null folder is what
     * FolderQueryCall stores for several matches. In that case the method instead adds every
     * cached folder whose key's second element equals this folder's fileId, using the same rule.
     * It is called only with the cache lock held.
     */
    private ArrayList handleCachedFolder(Pair cachedEntry) {
        DriveFolder cachedFolder = (DriveFolder) cachedEntry.second;
        if (cachedFolder != null) {
            this.folder.foldersByName.put(cachedFolder.name, cachedFolder);
            if (this.folderName == null || this.folderName.isEmpty() || cachedFolder.name.equals(this.folderName)) {
                this.matches.add(cachedFolder);
            }
        } else {
            for (Pair entry : (Set<Pair>) DriveSession.cache.keySet()) {
                // Keys written by FolderQueryCall have the form (name, parent fileId), so this
                // picks the entries recorded under this folder.
                if (((String) entry.second).equals(this.folder.fileId)) {
                    DriveFolder nestedFolder = (DriveFolder) ((Pair) DriveSession.cache.get(entry)).second;
                    if (nestedFolder != null) {
                        this.folder.foldersByName.put(nestedFolder.name, nestedFolder);
                        if (this.folderName == null || this.folderName.isEmpty() || nestedFolder.name.equals(this.folderName)) {
                            this.matches.add(nestedFolder);
                        }
                    }
                }
            }
        }
        return this.matches;
    }
}
