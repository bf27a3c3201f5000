/*
 * Runs UI-side work chosen by taskKind, with code as its integer input. Kind 0 moves a backup sync
 * forward, kind 1 builds and shows the license dialog, and any other kind classifies and registers
 * a newly added input device.
 */
package com.belrebex.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

public final class UiActionRunnable implements Runnable {

    public final int taskKind;
    public final int code;
    public final Object owner;

    public UiActionRunnable(Object owner, int code, int taskKind) {
        this.taskKind = taskKind;
        this.owner = owner;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                BackupSyncManager syncManager = (BackupSyncManager) owner;
                syncManager.getClass();
                // syncLock is static, so this step is serialized across every BackupSyncManager,
                // and the destroyed check under it stops steps after teardown.
                synchronized (BackupSyncManager.syncLock) {
                    if (!syncManager.destroyed) {
                        // code 1 maps to step 1; every other code, including 0, maps to step 2.
                        syncManager.onSyncStep(1 == code ? 1 : 2);
                    }
                }
                return;
            case 1:
                LicenseCallback licenseCallback = (LicenseCallback) owner;
                licenseCallback.getClass();
                FeralGameActivity activity = (FeralGameActivity) licenseCallback.transport;
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogTheme));
                int reason = code;
                // Reason 0 offers restart (action 2) or exit (action 3), and reason 1 offers buy
                // (action 0) or exit (action 1); LicenseCallback sends 0 for 2584 and 1 for other
                // reasons.
                if (reason == 0) {
                    builder.setMessage(activity.getResources().getString(R.string.licenseError))
                            .setTitle(activity.getResources().getString(R.string.licenseErrorTitle))
                            .setCancelable(false)
                            .setPositiveButton(activity.getResources().getString(R.string.restart), new DialogButtonListener(licenseCallback, 2))
                            .setNegativeButton(activity.getResources().getString(R.string.exit), new DialogButtonListener(licenseCallback, 3));
                } else if (reason == 1) {
                    builder.setMessage(activity.getResources().getString(R.string.licenseIllegal))
                            .setTitle(activity.getResources().getString(R.string.licenseIllegalTitle))
                            .setCancelable(false)
                            .setPositiveButton(activity.getResources().getString(R.string.buy), new DialogButtonListener(licenseCallback, 0))
                            .setNegativeButton(activity.getResources().getString(R.string.exit), new DialogButtonListener(licenseCallback, 1));
                }
                // The accept button (action 4) is added for every reason, so any reason other than
                // 0 or 1 gets a dialog with only this button and no message.
                builder.setNeutralButton(activity.getResources().getString(R.string.accept), new DialogButtonListener(licenseCallback, 4));
                builder.show();
                return;
            default:
                FeralInputDeviceDetector detector = (FeralInputDeviceDetector) owner;
                int deviceId = code;
                detector.getClass();
                synchronized (FeralInputDeviceDetector.deviceLock) {
                    // Only ids still pending and not yet connected are handled, so a duplicate or
                    // late add for a connected id changes nothing.
                    if (detector.pendingAddIds.contains(deviceId) && !detector.connectedDeviceIds.contains(deviceId)) {
                        // Type 1 adds a gamepad, 2 a mouse and 3 a keyboard, each after recording
                        // the id as connected; any other type leaves the device unconnected.
                        int type = detector.classifyDevice(deviceId);
                        if (type != 1) {
                            if (type != 2) {
                                if (type == 3) {
                                    detector.connectedDeviceIds.add(deviceId);
                                    detector.addKeyboard(deviceId);
                                }
                            } else {
                                detector.connectedDeviceIds.add(deviceId);
                                detector.addMouse(deviceId);
                            }
                        } else {
                            detector.connectedDeviceIds.add(deviceId);
                            detector.addGamepad(deviceId);
                        }
                    }
                    // The pending entry is dropped in every case; finding the index first and
                    // removing by position keeps remove(int) from treating the device id itself as
                    // an index.
                    int pendingIndex = detector.pendingAddIds.indexOf(deviceId);
                    if (pendingIndex >= 0) {
                        detector.pendingAddIds.remove(pendingIndex);
                    }
                }
                return;
        }
    }
}
