package com.belrebex.framework;

import android.os.Handler;

import com.belrebex.framework.fragments.FeralCommonDialog;

public final class ShowDialogAction implements Runnable {
    public final int[] buttonIds;
    public final float delay;
    public final FeralCommonDialog.Component[] components;
    public final String title;
    public final String[] labels;
    public final FeralGameActivity activity;
    public final String caption;
    public final int dialogId;
    public final String message;

    public ShowDialogAction(FeralGameActivity feralGameActivity, float f, int n, String string, String string2, String string3, String[] stringArray, int[] nArray, FeralCommonDialog.Component[] componentArray) {
        this.activity = feralGameActivity;
        this.delay = f;
        this.dialogId = n;
        this.title = string;
        this.message = string2;
        this.caption = string3;
        this.labels = stringArray;
        this.buttonIds = nArray;
        this.components = componentArray;
    }

    @Override
    public final void run() {
        FeralGameActivity feralGameActivity = this.activity;
        float f = this.delay;
        int n = this.dialogId;
        String string = this.title;
        String string2 = this.message;
        String string3 = this.caption;
        String[] stringArray = this.labels;
        int[] nArray = this.buttonIds;
        FeralCommonDialog.Component[] componentArray = this.components;
        // An open overlay is closed before any dialog is shown or completed.
        if (feralGameActivity.overlay != null && feralGameActivity.overlay.isOverlayOpened()) {
            feralGameActivity.overlay.animateOpen(false);
        }
        // A delay of exactly zero shows nothing and completes the dialog on the shared executor.
        if (f == 0.0f) {
            new TaskExecutor(null).execute(() -> FeralGameActivity.completeDialog(n));
        } else {
            // A negative delay leaves the dialog open. A positive delay is in seconds, so 2.5
            // schedules the task after 2500 ms.
            synchronized (FeralGameActivity.nativeLock) {
                FeralCommonDialog.showDialog(n, feralGameActivity, feralGameActivity, string, string2, string3, stringArray, nArray, componentArray);
                if (f > 0.0f) {
                    // The no-argument Handler binds to the current thread's looper, so this must
                    // run on a looper thread.
                    new Handler().postDelayed(new ActivityDialogTask(feralGameActivity, n, 2), Math.round(f * 1000.0f));
                }
            }
        }
    }
}
