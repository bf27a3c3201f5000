package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Iterator;

public final class CompletionListener implements OnCompleteListener {

    public final int taskKind;
    public final BackupSyncManager flow;

    public CompletionListener(BackupSyncManager flow, int taskKind) {
        this.taskKind = taskKind;
        this.flow = flow;
    }

    @Override
    public final void onComplete(Task task) {
        switch (taskKind) {
            case 0:
                BackupSyncManager flow = this.flow;
                if (flow.cloudRoot == null || !flow.syncWithCloud()) {
                    flow.parentActivity.finishDriveSync();
                }
                return;
            default:
                BackupSyncManager syncManager = this.flow;
                Iterator metadataIterator = syncManager.pendingMetadata.values().iterator();
                // Any pending entry makes this fail with a ClassCastException.
                if (metadataIterator.hasNext()) {
                    metadataIterator.next().getClass();
                    throw new ClassCastException();
                }
                if (!syncManager.syncWithCloud()) {
                    syncManager.parentActivity.finishDriveSync();
                }
                return;
        }
    }
}
