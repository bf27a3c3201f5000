/*
 * Delivers a task's outcome to one Play services listener when run, reading the task at that
 * moment. A failure listener gets the exception, a success listener the result, and a completion
 * listener the task itself.
 */
package dispatch;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Calls a listener added after its task completed: kind 15 failure, 16 success, 17 complete.
 */
public final class DelayedActionRunnable implements Runnable {
    public final int kind;
    public final Task task;
    public final Object listener;

    public DelayedActionRunnable(int kind, Task task, Object listener) {
        this.kind = kind;
        this.task = task;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 15:
                ((OnFailureListener) listener).onFailure(task.getException());
                return;
            case 16:
                ((OnSuccessListener) listener).onSuccess(task.getResult());
                return;
            // Every kind other than 15 and 16, not only 17, treats the listener as an
            // OnCompleteListener; a listener of another type makes the cast throw.
            default:
                ((OnCompleteListener) listener).onComplete(task);
        }
    }
}
