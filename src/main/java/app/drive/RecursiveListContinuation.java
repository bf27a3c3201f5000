/*
 * Continues a recursive listing once the matching folders are known. Each folder is listed with
 * listChildren under its own path, and a ChildCollector(0) appends that listing's results to the
 * shared matches list. collectAll then waits for all the listings before ChildCollector(1) returns
 * the list.
 */
package app.drive;

import com.belrebex.framework.CloudDriveRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class RecursiveListContinuation implements Continuation {
    public final ArrayList matches;
    public final String basePath;
    public final String[] pathSegments;
    public final boolean recursive;
    public final DriveFolder folder;


    public RecursiveListContinuation(DriveFolder folder, String basePath, String[] pathSegments, boolean recursive, ArrayList matches) {
        this.folder = folder;
        this.basePath = basePath;
        this.pathSegments = pathSegments;
        this.recursive = recursive;
        this.matches = matches;
    }

    @Override
    public final Object then(Task task) {
        ArrayList allTasks = new ArrayList<Task<?>>();
        Task runnableTask;

        // A failed task or a null result ends the chain with CloudDriveRequest(2) and lists
        // nothing.
        if (!task.isSuccessful() || task.getResult() == null) {
            runnableTask = folder.service2.submit(new CloudDriveRequest(2));

            return runnableTask;
        }

        for (DriveNode child : (ArrayList<DriveNode>)task.getResult()) {
            // With basePath "" a child "b" gets path "b", and with basePath "a" it gets "a/b".
            String childPath = this.basePath.isEmpty() ? child.name : this.basePath + "/" + child.name;
            // The last path segment becomes the file name, so for ["x", "y/z"] every child is
            // listed for "y/z".
            allTasks.add(child.listChildren(childPath, this.pathSegments[this.pathSegments.length - 1], this.recursive).continueWith(new ChildCollector(0, this.matches)));
        }

        Task<ArrayList> finalTask = folder.service2.collectAll(allTasks).continueWith(new ChildCollector(1, this.matches));

        return finalTask;
    }
}
