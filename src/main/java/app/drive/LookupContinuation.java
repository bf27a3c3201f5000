/*
 * Chains the steps of a Drive folder path lookup as task continuations. Mode 0 takes the list of
 * matching folders found for the target. If the parent's status is Success, it adopts the first
 * match, or else creates the folder, either directly at top level or after looking the folder up
 * in its parent. When more names remain, a mode-1 step follows. Any other mode takes the resolved
 * folder; if its status is Success, it resolves names[1] beneath it, and otherwise it fails with
 * request code 7.
 */
package app.drive;

import android.util.Pair;

import com.belrebex.framework.CloudDriveRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import continuations.CloudContinuation;

public final class LookupContinuation implements Continuation
{
    public final int mode;
    /**
     * Path segments; only the length and names[1] are read, so index 0 is the level handled in
     * mode 0.
     */
    public final String names[];
    public final DriveNode target;

    public LookupContinuation(DriveNode target, String[] names, int mode)
    {
        this.mode = mode;
        this.target = target;
        this.names = names;
    }

    @Override
    public final Object then(Task task)
    {
        final DriveNode target = this.target;
        
        switch (this.mode)
        {
            case 0:
                {
                    // Get the state of the parent to determine if we should continue the task. A
                    // top-level target has no parent and goes on to be created directly.
                    ResultCode result = target.parent != null ? target.parent.status.get() : ResultCode.Success;
                    // Stays null when the parent status is not Success, which leads to the failing
                    // request with code 6 below.
                    Task call = null;
                    if (result == ResultCode.Success)
                    {
                        // A failed task, a null result or an empty list all fall through to
                        // creating the folder.
                        if (task.isSuccessful() && task.getResult() != null && !((ArrayList) task.getResult()).isEmpty())
                        {
                            // Continue with the first match.
                            DriveNode cloudChild = (DriveNode) ((ArrayList) task.getResult()).get(0);
                            target.addChild(cloudChild);
                            // All matches go to combineTasks with true, followed by
                            // ResolveContinuation mode 3, whose default branch hands back
                            // cloudChild itself.
                            call = TaskRunner.combineTasks(target.service, (ArrayList) task.getResult(), true).continueWith(new ResolveContinuation(cloudChild, 3));
                        }
                        else
                        {
                            DriveFolder cloudTarget = (DriveFolder) target;
                            DriveNode parent = cloudTarget.parent;
                            // A top-level folder gets an empty parent ID in its lookup key.
                            String parentId = "";
                            if (parent != null)
                            {
                                parentId =((DriveFolder) parent).fileId;
                            }
                            Pair lookupKey = new Pair(cloudTarget.name, parentId);

                            CreateFolderCall createCall = new CreateFolderCall(cloudTarget, lookupKey);

                            // A top-level folder is created directly; otherwise look it up
                            // in the parent first.
                            if (cloudTarget.parent == null)
                            {
                                call = cloudTarget.service2.submit(createCall);
                            }
                            else
                            {
                                // The parent's lookup for this name is followed by a
                                // CloudContinuation that carries the key and the pending create
                                // call.
                                call = cloudTarget.parent.getFolder(cloudTarget.name).continueWith(new CloudContinuation(cloudTarget, 4, lookupKey, createCall));
                            }
                        }

                        // Continue with the next path level if there is one.
                        if (this.names.length > 1)
                        {
                            // The next step keeps the same target and names array and switches to
                            // mode 1.
                            call = call.continueWithTask(new LookupContinuation(target, this.names, 1));
                        }
                    }

                    if (call != null)
                    {
                        return call;
                    }

                    // We didn't start the call so fail it immediately.
                    return target.service.submit(new CloudDriveRequest(6));
                }
            default:
                {
                    Task call;
                    // The previous result must be a DriveNode; a failed task or a non-Success
                    // status means this level was not found or created.
                    if (task.isSuccessful() && ((DriveNode)task.getResult()).status.get() == ResultCode.Success)
                    {
                        // Continue to check the next folder's level.
                        DriveNode result = (DriveNode) task.getResult();
                        // The next level is a new folder named names[1] under the resolved node;
                        // for example, names {a, b} resolves b inside a. Names past index 1 are
                        // not read here.
                        call = new DriveFolder(target.service, result, this.names[1]).resolvePath();
                    }
                    else
                    {
                        call = target.service.submit(new CloudDriveRequest(7));
                    }

                    return call;
                }
        }
    }
}
