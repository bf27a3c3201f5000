/*
 * Shows a dialog with the given texts, buttons and components, first closing the activity's
 * overlay if it is open. A delay of 0 shows nothing and instead completes the dialog on the shared
 * task executor. A positive delay shows the dialog and schedules an ActivityDialogTask to run
 * after that time. A negative delay shows the dialog with nothing scheduled.
 */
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

    public ShowDialogAction(FeralGameActivity activity, float delay, int dialogId, String title, String message, String caption, String[] labels, int[] buttonIds, FeralCommonDialog.Component[] components) {
        this.activity = activity;
        this.delay = delay;
        this.dialogId = dialogId;
        this.title = title;
        this.message = message;
        this.caption = caption;
        this.labels = labels;
        this.buttonIds = buttonIds;
        this.components = components;
    }

    @Override
    public final void run() {
        if (this.activity.overlay != null && this.activity.overlay.isOverlayOpened()) {
            this.activity.overlay.animateOpen(false);
        }
        if (this.delay == 0.0f) {
            new TaskExecutor(null).execute(() -> FeralGameActivity.completeDialog(this.dialogId));
        } else {
            synchronized (FeralGameActivity.nativeLock) {
                FeralCommonDialog.showDialog(this.dialogId, this.activity, this.activity, this.title, this.message, this.caption, this.labels, this.buttonIds, this.components);
                if (this.delay > 0.0f) {
                    // The delay is in seconds and is rounded to milliseconds, so 1.5 gives 1500.
                    // new Handler() binds to the calling thread's Looper, so this must run on a
                    // thread that has one, such as the UI thread.
                    new Handler().postDelayed(new ActivityDialogTask(this.activity, this.dialogId, 2), Math.round(this.delay * 1000.0f));
                }
            }
        }
    }
}
