package com.belrebex.framework;

import android.app.Activity;

import com.belrebex.framework.fragments.DialogRegistry;
import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * Mode 0 dismisses a registered dialog under the native lock, then runs the follow-up on the
 * shared executor. Mode 1 closes the dialog on the UI thread. A missing dialog does nothing in
 * either mode.
 */
public final class DialogDismissAction implements Runnable {
    public final int code;
    public final boolean flag;
    public final FeralGameActivity activity;
    public final int dialogId;
    public final int mode;

    public DialogDismissAction(FeralGameActivity feralGameActivity, int i, boolean z, int i2) {
        this.mode = 0;
        this.activity = feralGameActivity;
        this.dialogId = i;
        this.flag = z;
        this.code = i2;
    }

    /**
     * This constructor differs from the one above only in argument order, and that order selects
     * the mode.
     */
    public DialogDismissAction(FeralGameActivity feralGameActivity, int i, int i2, boolean z) {
        this.mode = 1;
        this.activity = feralGameActivity;
        this.dialogId = i;
        this.code = i2;
        this.flag = z;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                FeralGameActivity feralGameActivity = this.activity;
                int i = this.dialogId;
                boolean z = this.flag;
                int i2 = this.code;
                byte[] bArr = FeralGameActivity.lookupBytes;
                Object object = FeralGameActivity.nativeLock;
                synchronized (object) {
                    FeralCommonDialog feralCommonDialog = (FeralCommonDialog)DialogRegistry.findDialog(i);
                    if (feralCommonDialog != null) {
                        feralCommonDialog.dismiss();
                        // The follow-up goes to the shared single-thread executor, so it runs
                        // after this call and after any earlier tasks queued there.
                        new TaskExecutor(null).execute(new DialogDismissTask(feralGameActivity, feralCommonDialog, z, i2));
                    }
                    return;
                }
            default:
                byte[] bArr2 = FeralGameActivity.lookupBytes;
                Activity activity = this.activity;
                DialogRegistry dialogRegistry = DialogRegistry.findDialog(this.dialogId);
                if (dialogRegistry != null) {
                    // The flag and code are handed to the close runnable in the order it expects.
                    activity.runOnUiThread(new DialogCloseRunnable(dialogRegistry, this.code, this.flag));
                    return;
                }
        }
    }
}
