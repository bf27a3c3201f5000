/*
 * Runs as a Play services task continuation after a Drive listing, and always reads the listing as
 * an ArrayList. The folder job returns a DriveNode that has been added under the owner. The merge
 * job returns whatever session.collectAll builds from the submitted moves.
 */
package continuations;

import android.util.Pair;

import app.drive.CreateFolderCall;
import app.drive.DriveNode;
import app.drive.DriveSession;
import app.drive.LocateMode;
import app.drive.MoveFileCall;
import app.drive.SyncFile;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Kind 4 (owner the folder being located, argument its lookup key, extra its CreateFolderCall):
 * takes the first folder the lookup found or the cache holds under the key, else creates it.
 * Kind 5 (owner the session, extra the chosen folder): moves every file a duplicate folder listed
 * into the chosen one and waits for all moves.
 */
public final class CloudContinuation implements Continuation {
    public final Object owner;
    public final int kind;
    public final Object argument;
    public final Object extra;

    public CloudContinuation(Object owner, int kind, Object argument, Object extra) {
        this.owner = owner;
        this.kind = kind;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final Object then(Task task) throws Exception {
        ArrayList result = (ArrayList) task.getResult();
        if (kind == 4) {
            // Only the first entry is used, so if the lookup lists several folders of the same
            // name the others are ignored here.
            if (task.isSuccessful() && result != null && !result.isEmpty()) {
                DriveNode found = (DriveNode) result.get(0);
                ((DriveNode) owner).addChild(found);
                return found;
            }
            // A failed lookup rethrows its own exception; a new IOException is made only when the
            // task carries none. A successful but empty listing goes on to the cache.
            if (!task.isSuccessful()) {
                throw task.getException() != null ? task.getException() : new IOException("Folder lookup failed");
            }
            // Another lookup may have created the folder since this one listed: take it from the
            // shared cache under this lookup's key rather than create a second one.
            synchronized (DriveSession.cache) {
                Pair cached = (Pair) DriveSession.cache.get(argument);
                // A cache entry counts only if it is marked IsInDrive and holds a node; any other
                // entry is ignored and the folder is created.
                if (cached != null && cached.first == LocateMode.IsInDrive && cached.second != null) {
                    ((DriveNode) owner).addChild((DriveNode) cached.second);
                    return cached.second;
                }
            }
            // The creation runs inside then(), so this continuation's result is whatever the
            // CreateFolderCall returns.
            return ((CreateFolderCall) extra).call();
        }
        // Every kind other than 4 takes this merge path.
        if (!task.isSuccessful() || result == null) {
            throw new IOException("Listing a duplicate folder failed");
        }
        DriveSession session = (DriveSession) owner;
        DriveNode chosen = (DriveNode) extra;
        ArrayList moves = new ArrayList();
        for (Object entry : result) {
            SyncFile file = (SyncFile) entry;
            DriveNode oldParent = file.parent;
            // Each file's parent is switched before its move is submitted, and the old parent goes
            // to MoveFileCall; an empty listing submits no moves.
            file.parent = chosen;
            moves.add(session.submit(new MoveFileCall(file, oldParent)));
        }
        return session.collectAll(moves);
    }
}
