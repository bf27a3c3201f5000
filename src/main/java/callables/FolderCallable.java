/*
 * Builds a fresh DriveFolder node for Drive's root on each call and shares the given folder's
 * session with it. "root" serves as both id and name, and the node has no parent.
 */
package callables;

import app.drive.DriveFolder;

import java.util.concurrent.Callable;

/**
 * Kind 4: the parent of a top-level folder, Drive's "root" folder (its id alias), or null while
 * no Drive client exists.
 */
public final class FolderCallable implements Callable {
    public final DriveFolder folder;
    public final int kind;

    public FolderCallable(DriveFolder folder, int kind) {
        this.folder = folder;
        this.kind = kind;
    }

    @Override
    public final Object call() {
        // drive is read at call time, so once a session's client has been set, a later call gives
        // a node.
        if (folder.service2.drive == null) {
            return null;
        }
        return new DriveFolder(folder.service2, "root", null, "root");
    }
}
