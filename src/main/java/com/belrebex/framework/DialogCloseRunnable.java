/*
 * When accept is true, -1 is passed as the second argument, and otherwise -2. These match
 * Android's DialogInterface BUTTON_POSITIVE and BUTTON_NEGATIVE values.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogRegistry;

/**
 * Closes a dialog as if its button which were pressed, accepted (-1) or declined (-2).
 */
public final class DialogCloseRunnable implements Runnable {
    public final DialogRegistry dialog;
    public final int which;
    public final boolean accept;

    public DialogCloseRunnable(DialogRegistry dialog, int which, boolean accept) {
        this.dialog = dialog;
        this.which = which;
        this.accept = accept;
    }

    @Override
    public final void run() {
        this.dialog.onButtonClicked(this.which, this.accept ? -1 : -2);
    }
}
