/*
 * Continues a child-listing task for a folder by choosing the next task from its result. The
 * folder status must be Success, the task must have succeeded and its result list must be
 * non-null. Then a non-recursive listing submits a ListResultCall over that list. A recursive one
 * looks up the first path segment and lists each folder found through RecursiveListContinuation.
 * Otherwise CloudDriveRequest(4) is submitted to the folder's runner.
 */
package app.drive;

import com.belrebex.framework.CloudDriveRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class ChildrenListContinuation implements Continuation {
    public final DriveFolder folder;
    public final String basePath;
    public final boolean recursive;
    public final String fullPath;

    public ChildrenListContinuation(DriveFolder folder, boolean recursive, String fullPath, String basePath) {
        this.folder = folder;
        this.recursive = recursive;
        this.fullPath = fullPath;
        this.basePath = basePath;
    }

    @Override
    public final Object then(Task task) {
        ArrayList files = (ArrayList)task.getResult();
        Task runnableTask;
        if (folder.status.get() == ResultCode.Success && task.isSuccessful() && files != null) {
            if (!this.recursive) {
                runnableTask = folder.service2.submit(new ListResultCall(files, 2));
            } else {
                String originalPath = this.fullPath;
                // The path splits on runs of slashes or backslashes into at most two parts, so
                // "a//b/c" gives ["a", "b/c"]. A path with no separator gives one part, and the
                // folder lookup then uses the empty name. Null is replaced by "" so split never
                // sees null.
                String[] parts = (originalPath == null ? "" : originalPath).split("(/|\\\\)+", 2);
                runnableTask = (folder.getFolder(parts.length > 1 ? parts[0] : ""))
                        .continueWithTask(new RecursiveListContinuation(folder, this.basePath, parts, this.recursive, files));
            }
        } else {
            runnableTask = folder.service2.submit(new CloudDriveRequest(4));
        }

        return runnableTask;
    }
}
