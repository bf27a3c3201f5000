/*
 * With notify false nothing happens. With notify true the result goes through onDialogResult, so
 * the start-up sync's dialog id still ends that sync there, and any other id reaches native code.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * After an engine dismiss: reports which to the activity when asked to notify.
 */
public final class DialogDismissTask implements Runnable {
    public final FeralGameActivity activity;
    public final FeralCommonDialog dialog;
    public final boolean notify;
    public final int which;

    public DialogDismissTask(FeralGameActivity activity, FeralCommonDialog dialog, boolean notify, int which) {
        this.activity = activity;
        this.dialog = dialog;
        this.notify = notify;
        this.which = which;
    }

    @Override
    public final void run() {
        if (this.notify) {
            this.activity.onDialogResult(this.dialog, this.dialog.dialogId, this.which, null);
        }
    }
}
