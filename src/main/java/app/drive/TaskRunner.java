/*
 * Owns a single-thread executor created with the runner. submit wraps callables as RunnableTasks
 * through a TaskExecutor, and collectAll builds a WhenAllTask over a list of tasks. combineTasks
 * handles several DriveFolder candidates: it keeps the first as chosen and starts a request for
 * every other candidate. Each request is chained through CloudContinuation with an IgnoreFailure
 * listener, and the combined task ends in DeleteChildrenContinuation over all candidates.
 */
package app.drive;

import continuations.CloudContinuation;
import com.belrebex.framework.CloudDriveRequest;
import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.RunnableTask;
import com.belrebex.framework.TaskBase;
import com.belrebex.framework.TaskExecutor;
import com.belrebex.framework.WhenAllTask;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TaskRunner {
    public final ExecutorService executor;
    public final FeralGameActivity activity;

    public TaskRunner(FeralGameActivity activity) {
        this.activity = activity;
        executor = Executors.newSingleThreadExecutor();
    }

    public static Task combineTasks(DriveSession driveSession, ArrayList candidates, boolean reportErrors) {
        // candidates must be non-empty, since get(0) throws on an empty list. The first candidate
        // is passed as chosen to every CloudContinuation.
        final DriveNode chosen = (DriveNode) candidates.get(0);
        ArrayList<Task<?>> requests = new ArrayList<>();

        if (candidates.size() > 1) {
            for (int i = 1; i < candidates.size(); ++i) {
                DriveFolder candidate = (DriveFolder) candidates.get(i);
                TaskBase request;
                // A candidate with no fileId submits CloudDriveRequest(1). One whose
                // childrenByName holds a "nullnull" entry runs ListResultCall mode 1 on that file.
                // Otherwise the candidate runs DriveQueryCall mode 0 with an empty query list.
                if (candidate.fileId == null) {
                    request = candidate.service2.submit(new CloudDriveRequest(1));
                } else {
                    // entry stored under a null path and a null name
                    SyncFile rootFile = (SyncFile) candidate.childrenByName.get("nullnull");
                    if (rootFile != null) {
                        request = candidate.service2.submit(new ListResultCall(rootFile, 1));
                    } else {
                        ArrayList query = new ArrayList<>();
                        request = candidate.service2.submit(new DriveQueryCall(0, candidate, query));
                    }
                }
                Task task = request.continueWithTask(new CloudContinuation(driveSession, 5, candidates, chosen));
                task.addOnFailureListener(new IgnoreFailure());
                requests.add(task);
            }
        }

        // With a single candidate, requests is empty and collectAll receives an empty list.
        return driveSession.collectAll(requests).continueWith(new DeleteChildrenContinuation(candidates, reportErrors));
    }

    public final RunnableTask submit(Callable task) {
        TaskExecutor executor = new TaskExecutor(this.executor);
        ExecutorService service = executor.executor;
        // The RunnableTask is handed to the service it was built with and then returned, so
        // callers can chain continuations on it.
        RunnableTask runnableTask = new RunnableTask(service, task, 0);
        service.submit(runnableTask);
        return runnableTask;
    }

    public final WhenAllTask collectAll(java.util.List tasks) {
        TaskExecutor executor = new TaskExecutor(this.executor);
        return new WhenAllTask(executor.executor, tasks);
    }
}
