/*
 * Kind 0 shows a dialog that cannot be cancelled, and its only button finishes the activity. Every
 * other kind takes the timed path under FeralGameActivity.nativeLock, the same lock that guards
 * the start-up queue.
 */
package com.belrebex.framework;

import android.app.AlertDialog;

import com.belrebex.framework.fragments.DialogRegistry;

/**
 * Kind 0: the data files are missing (arg 2) or unreadable (arg 1); the game can only exit.
 * Kind 2: a timed dialog's time is up; arg is its id, and a dialog still shown is dismissed and
 * completed.
 */
public final class ActivityDialogTask implements Runnable {
    public final FeralGameActivity activity;
    public final int arg;
    public final int kind;

    public ActivityDialogTask(FeralGameActivity activity, int arg, int kind) {
        this.activity = activity;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            new AlertDialog.Builder(this.activity)
                    .setTitle(R.string.asset_pack_missing_title)
                    .setMessage(R.string.asset_pack_missing_description)
                    .setCancelable(false)
                    .setPositiveButton(R.string.exit_game, (dialog, which) -> this.activity.finish())
                    .show();
            return;
        }
        synchronized (FeralGameActivity.nativeLock) {
            DialogRegistry dialog = DialogRegistry.findDialog(this.arg);
            // A dialog that is already gone is skipped, so completeDialog is sent only for a
            // dialog this task closed.
            if (dialog != null) {
                dialog.dismiss();
                // The native completeDialog call is handed to a new TaskExecutor instead of being
                // made directly here.
                new TaskExecutor(null).execute(() -> FeralGameActivity.completeDialog(this.arg));
            }
        }
    }
}
