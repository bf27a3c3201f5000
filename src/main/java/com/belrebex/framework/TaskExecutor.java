/*
 * Wraps Runnables in RunnableTask objects and submits them to an executor, giving the caller a
 * Task to observe.
 */
package com.belrebex.framework;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    /**
     * Created by the first constructor call that passes null and shared by every later one.
     */
    public static ExecutorService sharedExecutor;
    public final ExecutorService executor;

    // A null executor selects the shared single-thread executor.
    public TaskExecutor(ExecutorService executorService) {
        if (executorService != null) {
            this.executor = executorService;
        } else {
            if (sharedExecutor == null) {
                sharedExecutor = Executors.newSingleThreadExecutor();
            }
            this.executor = sharedExecutor;
        }
    }

    public final RunnableTask execute(Runnable runnable) {
        // Mode 1 makes the task run the Runnable and finish with a null result.
        RunnableTask task = new RunnableTask(this.executor, runnable, 1);
        this.executor.submit(task);
        return task;
    }
}
