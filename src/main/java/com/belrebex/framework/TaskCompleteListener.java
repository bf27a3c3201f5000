/*
 * Completion listener with two uses fixed by the constructor. Kind 0 adds the totalBytes of an
 * AssetPackStates result to the handler's knownTotalBytes, and kind 1 ends a cloud drive sync
 * through FeralCloudDrive.finishSync.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackStates;

public final class TaskCompleteListener implements OnCompleteListener {

    public final int taskKind;
    public final Object owner;

    public TaskCompleteListener(FeralAssetPacksHandler handler, String notifyMethod) {
        taskKind = 0;
        owner = handler;
    }

    public TaskCompleteListener(FeralCloudDrive cloudDrive) {
        taskKind = 1;
        owner = cloudDrive;
    }

    @Override
    public final void onComplete(Task task) {
        switch (taskKind) {
            case 0:
                FeralAssetPacksHandler handler = (FeralAssetPacksHandler) owner;
                handler.getClass();
                try {
                    // getResult throws if the task failed or was canceled; the catch leaves
                    // knownTotalBytes unchanged then. For example, two successful results of 100
                    // and 250 bytes raise the total by 350.
                    AssetPackStates states = (AssetPackStates) task.getResult();
                    handler.knownTotalBytes += states.totalBytes();
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 1:
                FeralCloudDrive.finishSync((FeralCloudDrive) owner);
                return;
        }
    }
}
