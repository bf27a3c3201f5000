/*
 * Carries a drive and its uploadLocal flag across a Play services Task, so the next sync step runs
 * with the same arguments once the task completes.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Continues a sync once the root folder (kind 0) or the source folders (kind 1) are resolved.
 */
public final class SyncCompletionListener implements OnCompleteListener {
    public final FeralCloudDrive drive;
    public final boolean uploadLocal;
    public final int kind;

    public SyncCompletionListener(FeralCloudDrive drive, boolean uploadLocal, int kind) {
        this.drive = drive;
        this.uploadLocal = uploadLocal;
        this.kind = kind;
    }

    @Override
    public final void onComplete(Task task) {
        // The next step is chosen by kind alone, and the task's own result is not read here.
        if (kind == 0) {
            FeralCloudDrive.syncFiles(drive, uploadLocal);
        } else {
            FeralCloudDrive.checkSourcesReady(drive, uploadLocal);
        }
    }
}
