/*
 * Runs one deferred action chosen by taskKind on the thread that executes it. The actions are:
 * show the cloud-versus-local sync conflict dialog, start or stop input device tracking, settle a
 * license check with a fixed response, forward a cancellation, or complete a WhenAllTask
 * successfully. owner is cast per kind and must be the type that kind expects.
 */
package com.belrebex.framework;

import android.content.Context;
import android.hardware.input.InputManager;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.gms.tasks.OnCanceledListener;

import java.util.ArrayList;

public final class DeferredActionRunnable implements Runnable {
    public final int taskKind;
    public final Object owner;

    public DeferredActionRunnable(Object owner, int taskKind) {
        this.taskKind = taskKind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.taskKind) {
            case 0:
                String[] buttonLabels = new String[2];
                BackupSyncManager manager = (BackupSyncManager) this.owner;
                FeralGameActivity context = manager.activity;
                String title = context.getString(R.string.common_error);
                Context ctx = manager.activity;
                String message = ctx.getString(R.string.sync_conflict);
                buttonLabels[0] = ctx.getString(R.string.cloud);
                buttonLabels[1] = ctx.getString(R.string.local);
                // The manager is the dialog's callback, and the result values pair with the labels
                // in order: 1 for cloud, 2 for local.
                FeralCommonDialog.showDialog(0, context, manager, title, message, null, buttonLabels, new int[]{1, 2}, null);
                return;
            case 1:
                FeralInputDeviceDetector detector = (FeralInputDeviceDetector) owner;
                boolean trackingEnabled = detector.trackingEnabled;
                InputManager inputManager = detector.inputManager;
                // Starting needs both trackingEnabled and started; the listener is registered,
                // then syncDevices brings the device list up to date. Enabled but not started does
                // nothing.
                if (trackingEnabled && detector.started) {
                    inputManager.registerInputDeviceListener(detector, null);
                    detector.syncDevices();
                } else if (!trackingEnabled) {
                    ArrayList connectedDeviceIds = detector.connectedDeviceIds;
                    for (int i = connectedDeviceIds.size() - 1; i >= 0; i--) {
                        detector.onInputDeviceRemoved(((Integer) connectedDeviceIds.get(i)).intValue());
                    }
                    inputManager.unregisterInputDeviceListener(detector);
                }
                return;
            case 2:
                LicenseResultListener listener = (LicenseResultListener) owner;
                listener.mContext.getClass();
                FeralGameActivity.startupState(4874L, null);
                LicenseChecker checker = listener.mChecker;
                LicenseResponseHandler responseHandler = listener.mValidator;
                // The policy update and the allow or dontAllow choice happen under the checker's
                // monitor, so they can't interleave with other work that locks the same checker;
                // removeCheck follows outside the lock.
                synchronized (checker) {
                    checker.mPolicy.processServerResponse(2584, null);
                    if (checker.mPolicy.allowAccess()) {
                        responseHandler.mCallback.allow(2584);
                    } else {
                        responseHandler.mCallback.dontAllow(2584);
                    }
                }
                LicenseChecker.removeCheck(listener.mChecker, listener.mValidator);
                return;
            case 3:
                ((OnCanceledListener) this.owner).onCanceled();
                return;
            default:
                // The flags are set before finish, so whatever finish reports sees a successful,
                // non-canceled result.
                TaskBase whenAllTask = (WhenAllTask) this.owner;
                whenAllTask.canceled = false;
                whenAllTask.successful = true;
                whenAllTask.finish();
        }
    }
}
