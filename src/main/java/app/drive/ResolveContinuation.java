package app.drive;

import com.belrebex.framework.CloudDriveRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class ResolveContinuation implements Continuation
{
    public final int mode; // 0=ResolvePath; 1=FindFolder; 2=FindOrCreateFolder; other=return target
    public final DriveNode target;

    public ResolveContinuation(DriveNode target, int mode)
    {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object then(Task task)
    {
        final DriveNode target = this.target;

        switch (this.mode)
        {
        case 0:
            // Resolve the path within the found parent.
            if (task.getResult() != null)
            {
                // The parent is replaced by the found node before resolving, so the path resolves
                // inside it.
                target.parent = (DriveNode)task.getResult();
                return target.resolvePath();
            }
            else
            {
                // A null result means no parent was found, so a CloudDriveRequest task is returned
                // instead.
                return target.service.submit(new CloudDriveRequest(5));
            }

        case 1:
        {
            DriveNode parent = (DriveNode)task.getResult();
            if (parent != null)
            {
                // Find the folder within the parent.
                target.parent = parent;
                return target.findFolder();
            }
            else
            {
                return target.service.submit(new CloudDriveRequest(1));
            }
        }
        case 2:
        {
            // Get the state of the parent to determine if we should continue the task.
            ResultCode result = target.parent.status.get();
            Task call = null;
            // If the parent's lookup did not succeed, neither find nor create runs and the
            // fallback request below is returned.
            if (result == ResultCode.Success)
            {
                // Start the task to find or create the child folder.
                if (task.isSuccessful() && task.getResult() != null && !((ArrayList) task.getResult()).isEmpty())
                {
                    // Take the first match.
                    target.addChild((DriveNode) ((ArrayList) task.getResult()).get(0));
                    // The target takes the first match's identity; the whole match list goes to
                    // combineTasks.
                    call = TaskRunner.combineTasks(target.service, (ArrayList) task.getResult(), false);
                }
                else
                {
                    // No match: the target must be a DriveFolder and is created under its parent.
                    DriveFolder cloudChild = (DriveFolder) target;
                    CreateMissingFolderCall createCall = new CreateMissingFolderCall(cloudChild);
                    call = cloudChild.service2.submit(createCall);
                }
            }

            if (call != null)
            {
                return call;
            }

            // We didn't start the call so fail it immediately.
            return target.service.submit(new CloudDriveRequest(1));
        }
        default:
            // Any other mode passes the target through as the result.
            return target;
        }
    }
}
