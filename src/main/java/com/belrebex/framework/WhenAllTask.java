/*
 * Merges a list of TaskBase tasks into one task. The constructor registers itself as the dependent
 * of each task, drops those already complete and finishes at once if none remain.
 * onPrerequisiteDone removes each task as it completes and merges its outcome. The combined task
 * fails if any input failed or was canceled, keeps the last non-null exception seen and always has
 * a null result.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Task;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

// Completes once every task of the list has completed.
public final class WhenAllTask extends TaskBase implements TaskListener {
    public boolean constructing;
    public final List tasks;

    public WhenAllTask(ExecutorService executorService, List list) {
        super(executorService);
        // Starts as successful, so only a failing input can clear it.
        this.successful = true;
        if (list.isEmpty()) {
            this.tasks = null;
            // An empty list completes on the executor, not inside the constructor.
            executorService.submit(new DeferredActionRunnable(this, 4));
        } else {
            Iterator<Task> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (!(iterator.next() instanceof TaskBase)) {
                    throw new UnsupportedOperationException();
                }
            }
            // While this flag is set, callbacks from already-completed tasks only merge their
            // outcome and leave the list alone, so the loop over it is not disturbed. Completed
            // tasks are removed after the loop.
            this.constructing = true;
            this.tasks = list;
            for (Object task : this.tasks) {
                ((TaskBase)task).addDependent(this);
            }
            this.constructing = false;
            // A single task is cleared directly, while a longer list drops every completed task in
            // one pass.
            if (this.tasks.size() == 1) {
                if (((TaskBase)this.tasks.iterator().next()).completed) {
                    this.tasks.clear();
                }
            } else {
                this.tasks.removeIf(new IsCompletePredicate());
            }
            if (this.tasks.isEmpty()) {
                this.finish();
            }
        }
    }

    @Override
    public final void onPrerequisiteDone(TaskBase task) {
        // A task no longer in the list is ignored, so a repeated callback cannot merge twice or
        // finish again.
        if (this.tasks.contains(task)) {
            if (!this.constructing) {
                this.tasks.remove(task);
            }
            if (task.canceled) {
                this.canceled = true;
            }
            if (!task.isSuccessful()) {
                this.successful = false;
            }
            Exception exception = task.exception;
            if (exception != null) {
                this.exception = exception;
            }
            if (this.tasks.isEmpty()) {
                this.finish();
            }
        }
    }
}
