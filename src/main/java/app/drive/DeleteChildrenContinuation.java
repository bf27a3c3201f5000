/*
 * Runs after an earlier task and ignores that task's result. For each folder in the list except
 * index 0, it clears the folder's cached children and submits a DeleteFolderCall on the folder's
 * session. The submitted deletes are not awaited.
 */
package app.drive;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class DeleteChildrenContinuation implements Continuation
{
    /**
     * Every entry past index 0 is cast to DriveFolder in then(), so each must be one; entry 0 is
     * never read.
     */
    public final ArrayList files;
    public final boolean reportErrors;

    public DeleteChildrenContinuation(ArrayList files, boolean reportErrors)
    {
        this.files = files;
        this.reportErrors = reportErrors;
    }

    @Override
    public final Object then(Task task)
    {
        // Delete each cloud item after the first.
        for (int i = 1; i < this.files.size(); ++i)
        {
            // Clear the cached children, then delete.
            if (this.reportErrors)
            {
                DriveFolder cloudChild = (DriveFolder)this.files.get(i);
                cloudChild.childrenByName.clear();
                DeleteFolderCall deleteCall = new DeleteFolderCall(cloudChild);
                Task task2 = cloudChild.service2.submit(deleteCall);
                // The DriveCallback continuation is attached only when reportErrors is set.
                Continuation c = new DriveCallback(cloudChild, 5);
                task2.continueWith(c);
            }
            else
            {
                DriveFolder cloudChild = (DriveFolder)this.files.get(i);
                cloudChild.childrenByName.clear();
                DeleteFolderCall deleteCall = new DeleteFolderCall(cloudChild);
                cloudChild.service2.submit(deleteCall);
            }
        }

        // Returns null straight away, without waiting for the delete tasks it started.
        return null;
    }
}
