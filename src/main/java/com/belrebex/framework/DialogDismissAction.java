/*
 * Dismisses the dialog registered under an id, in one of two ways picked by which constructor
 * built the action. Mode 0 dismisses it while holding the activity's native lock and then hands a
 * DialogDismissTask to the shared single-thread task executor. Mode 1 posts a DialogCloseRunnable
 * to the UI thread. Both modes do nothing when no dialog is registered under the id.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogRegistry;
import com.belrebex.framework.fragments.FeralCommonDialog;

public final class DialogDismissAction implements Runnable {
    public final int which;
    public final boolean flag;
    public final FeralGameActivity activity;
    public final int dialogId;
    public final int mode;

    /**
     * The two constructors differ only in parameter order. (int, boolean, int) selects mode 0 and
     * (int, int, boolean) selects mode 1, so swapping arguments changes the behavior.
     */
    public DialogDismissAction(FeralGameActivity activity, int dialogId, boolean notify, int which) {
        this.mode = 0;
        this.activity = activity;
        this.dialogId = dialogId;
        this.flag = notify;
        this.which = which;
    }

    public DialogDismissAction(FeralGameActivity activity, int dialogId, int which, boolean accept) {
        this.mode = 1;
        this.activity = activity;
        this.dialogId = dialogId;
        this.which = which;
        this.flag = accept;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                byte[] bArr = FeralGameActivity.lookupBytes;
                // The lookup and the dismiss happen while holding nativeLock, so they cannot
                // interleave with other code that takes the same lock.
                synchronized (FeralGameActivity.nativeLock) {
                    FeralCommonDialog feralCommonDialog = (FeralCommonDialog)DialogRegistry.findDialog(this.dialogId);
                    if (feralCommonDialog != null) {
                        feralCommonDialog.dismiss();
                        // TaskExecutor(null) uses the shared executor, so the follow-up task runs
                        // on another thread, after dismiss has already been called.
                        new TaskExecutor(null).execute(new DialogDismissTask(this.activity, feralCommonDialog, this.flag, this.which));
                    }
                    return;
                }
            default:
                byte[] bArr2 = FeralGameActivity.lookupBytes;
                DialogRegistry dialogRegistry = DialogRegistry.findDialog(this.dialogId);
                if (dialogRegistry != null) {
                    // The flag and which are handed to the close runnable in the order it expects.
                    this.activity.runOnUiThread(new DialogCloseRunnable(dialogRegistry, this.which, this.flag));
                    return;
                }
        }
    }
}
