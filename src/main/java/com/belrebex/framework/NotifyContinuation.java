/*
 * Continuation that wakes one thread waiting on a shared lock object. Mode 0 notifies at once. Any
 * other mode reads a list result: if the task failed or the list is null or empty it notifies
 * immediately. Otherwise it deletes the first file and chains a mode 0 continuation, so the notify
 * comes only after the delete finishes.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public final class NotifyContinuation implements Continuation {
    public final int mode;
    public final Object lock;

    public NotifyContinuation(Object lock, int mode) {
        this.mode = mode;
        this.lock = lock;
    }

    @Override
    public final Object then(Task task) {
        Task nextTask = null;
        Object lock = this.lock;
        switch (this.mode) {
            case 0:
                synchronized (lock) {
                    lock.notify();
                }
                return null;
            default:
                ArrayList result = (ArrayList) task.getResult();
                if (!task.isSuccessful() || result == null || result.isEmpty()) {
                    synchronized (lock) {
                        lock.notify();
                    }
                } else {
                    // Only the first entry is deleted; any further entries in the list are left in
                    // place.
                    app.drive.SyncFile driveFileHandle = (app.drive.SyncFile) result.get(0);
                    driveFileHandle.getClass();
                    app.drive.DeleteFileCall deleteCall = new app.drive.DeleteFileCall(driveFileHandle);
                    nextTask = driveFileHandle.service.submit(deleteCall).continueWithTask(new NotifyContinuation(lock, 0));
                }
                return nextTask;
        }
    }
}
