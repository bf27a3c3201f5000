/*
 * Base of the Drive tree nodes: each holds its session, parent, name and an atomic ResultCode
 * status, and subclasses supply folder lookup, child listing and bookkeeping. findFolder and
 * resolvePath start asynchronous chains. A node without a parent casts itself to DriveFolder,
 * submits FolderCallable mode 4 and continues with ResolveContinuation. A child node works through
 * its parent instead and hands the result to ResolveContinuation or LookupContinuation.
 */
package app.drive;

import callables.FolderCallable;
import com.belrebex.framework.CloudDriveRequest;
import com.belrebex.framework.RunnableTask;
import com.belrebex.framework.TaskBase;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class DriveNode {
    public final DriveSession service;
    public final AtomicReference<ResultCode> status;

    public String name;
    public DriveNode parent;

    public DriveNode(DriveSession service, DriveNode parent, String name) {
        this.service = service;
        this.status = new AtomicReference<>(ResultCode.Success);
        this.name = name;
        this.parent = parent;
    }

    public abstract RunnableTask getFolder(String folderName);

    public abstract boolean isFolder();

    public final Task findFolder() {
        if (parent == null) {
            return ((DriveFolder) this).service2.submit(new FolderCallable((DriveFolder) this, 4)).continueWithTask(new ResolveContinuation(this, 1));
        }
        String folderName = name;

        //A basic folder search by name
        DriveFolder parentFolder = (DriveFolder) parent;
        // The search runs against the parent and reports through its status. That status is reset
        // here and set to Missing when the parent has no fileId yet.
        AtomicReference parentStatus = parentFolder.status;
        parentStatus.set(ResultCode.Success);
        TaskBase search;
        if (parentFolder.fileId == null) {
            parentStatus.set(ResultCode.Missing);
            search = parentFolder.service2.submit(new CloudDriveRequest(1));
        } else {
            ArrayList<String> query = new ArrayList<>();
            // Backslashes are doubled before quotes are escaped, so the name it's becomes name =
            // 'it\'s' and the added backslash is not doubled again. A null or empty name leaves
            // only the folder mime-type clause.
            if (folderName != null && !folderName.isEmpty()) {
                query.add("name = '" + folderName.replace("\\", "\\\\").replace("'", "\\'") + "'");
            }
            query.add("mimeType = 'application/vnd.google-apps.folder'");
            search = parentFolder.service2.submit(new DriveQueryCall(1, parentFolder, query));
        }
        return search.continueWithTask(new ResolveContinuation(this, 2));
    }

    public final Task resolvePath() {
        if (parent == null) {
            return ((DriveFolder) this).service2.submit(new FolderCallable((DriveFolder) this, 4)).continueWithTask(new ResolveContinuation(this, 0));
        }

        // Only the first segment is resolved here: "a/b/c" sets name to "a" and passes ["a",
        // "b/c"] to LookupContinuation. Because name is overwritten, a second resolvePath call
        // sees only "a".
        String[] path = name.split("(/|\\\\)+", 2);
        String rootName = path[0];
        name = rootName;

        return parent.getFolder(rootName).continueWithTask(new LookupContinuation(this, path, 0));
    }

    public abstract void forgetFile(final String folderPath, final String fileName);
    public abstract void addChild(DriveNode child);
    public abstract Task listChildren(final String parentPath, final String fileName, final boolean isRecursive);
}
