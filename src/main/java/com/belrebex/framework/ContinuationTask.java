/*
 * Runs a continuation after a source task and reports the outcome as a task of its own. The
 * constructor makes this object the source's dependent, and the source's completion makes
 * onPrerequisiteDone submit run to the executor. In mode 0, run stores whatever the continuation
 * returns and finishes. In mode 1, run registers this object as the dependent of the task the
 * continuation returned. onPrerequisiteDone is then called a second time with that inner task and
 * copies its outcome before finishing.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;

// Mode 0 keeps the continuation's result, mode 1 waits for the task the continuation returns.
public final class ContinuationTask extends TaskBase implements Runnable, TaskListener {
    /**
     * The task whose completion starts the continuation; it is handed to the continuation as its
     * argument.
     */
    public final TaskBase source;
    public final Continuation continuation;
    public final int mode;

    public ContinuationTask(ExecutorService executorService, TaskBase task, Continuation continuation, int mode) {
        super(executorService);
        this.mode = mode;
        this.source = task;
        this.continuation = continuation;
        // Takes the source's single dependent slot, so a second continuation on a source that has
        // not completed throws. If the source has already completed, onPrerequisiteDone runs
        // before this constructor returns.
        this.source.addDependent(this);
    }

    @Override
    public final void onPrerequisiteDone(TaskBase task) {
        // The source's completion always leads to run on the executor. In mode 0, calls from any
        // other task are ignored.
        switch (this.mode) {
            case 0:
                if (task == this.source) {
                    this.executor.submit(this);
                    break;
                }
                break;
            default:
                if (task == this.source) {
                    this.executor.submit(this);
                } else {
                    // Here the task is the one the continuation returned. Its canceled flag,
                    // result and success are copied, but its exception replaces this task's
                    // exception only when it is non-null.
                    this.canceled = task.canceled;
                    Exception exception = task.exception;
                    if (exception != null) {
                        this.exception = exception;
                    }
                    this.result = task.result;
                    this.successful = task.isSuccessful();
                    this.finish();
                    break;
                }
                break;
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                try {
                    // The continuation receives the source whether it succeeded or failed, so it
                    // must check the source's state itself.
                    this.result = this.continuation.then(this.source);
                    this.successful = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    this.successful = false;
                    this.exception = exception;
                } finally {
                    // finish runs in the finally block, so listeners and any dependent are
                    // notified whether the continuation returned or threw.
                    this.finish();
                }
                break;
            default:
                Object nextTask = null;
                try {
                    nextTask = (Task)this.continuation.then(this.source);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    this.exception = exception;
                }
                // A continuation that throws or returns no task fails this task, as Play services'
                // Tasks do.
                if (nextTask == null) {
                    this.successful = false;
                    if (this.exception == null) this.exception = new NullPointerException("Continuation returned null");
                    this.finish();
                    return;
                }
                // Only this package's TaskBase offers addDependent, so any other Task
                // implementation is rejected, and run ends without calling finish.
                if (!(nextTask instanceof TaskBase)) {
                    throw new UnsupportedOperationException();
                }
                ((TaskBase)nextTask).addDependent(this);
                break;
        }
    }
}
