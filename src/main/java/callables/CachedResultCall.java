/*
 * Lets a cached Drive entry be submitted like a request. call never touches the network and
 * returns the stored entry on every call.
 */
package callables;

import app.drive.DriveNode;
import app.drive.SyncFile;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Delivers one cached file or folder as a one-element list.
 */
public final class CachedResultCall implements Callable {
    public final String name;
    public final Object entry;

    public CachedResultCall(String path, String name, SyncFile file) {
        this.name = name;
        this.entry = file;
    }

    public CachedResultCall(String name, DriveNode folder) {
        this.name = name;
        this.entry = folder;
    }

    @Override
    public final Object call() {
        // A new list is built on every call, so a caller can change it without affecting other
        // callers.
        ArrayList result = new ArrayList(1);
        result.add(entry);
        return result;
    }
}
