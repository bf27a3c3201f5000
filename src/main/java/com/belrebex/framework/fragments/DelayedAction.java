/*
 * Runs a text update on the shown text input dialog. It fills the dialog's EditText with the given
 * string and then selects everything.
 */
package com.belrebex.framework.fragments;

import android.widget.EditText;

/**
 * Kind 20: puts the text (arg) into the shown text input dialog (target) and selects it all.
 */
public final class DelayedAction implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public DelayedAction(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Both casts assume the target is a TextInputDialogFragment and arg is a String, whatever
        // the kind.
        EditText editText = ((TextInputDialogFragment) this.target).editText;
        editText.setText((String) this.arg);
        // Selecting after setText means the next keystroke replaces the whole new text.
        editText.selectAll();
    }
}
