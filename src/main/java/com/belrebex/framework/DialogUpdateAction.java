package com.belrebex.framework;

import android.widget.TextView;

import com.belrebex.framework.fragments.DialogElement;
import com.belrebex.framework.fragments.DialogRegistry;
import com.belrebex.framework.fragments.FeralCommonDialog;

/**
 * Creates the progress dialog on first use and updates the same dialog on later runs.
 */
public final class DialogUpdateAction implements Runnable {
    public final String message;
    public final String title;
    public final FeralGameActivity activity;
    public final String caption;
    public final String footer;
    public final float duration;
    public final int color;
    public final int dialogId;

    public DialogUpdateAction(FeralGameActivity feralGameActivity, int n, float f, String string, String string2, String string3, String string4, int n2) {
        this.activity = feralGameActivity;
        this.dialogId = n;
        this.duration = f;
        this.title = string;
        this.message = string2;
        this.caption = string3;
        this.footer = string4;
        this.color = n2;
    }

    @Override
    public final void run() {
        if (this.activity.progressDialog == null) {
            DialogRegistry dialogRegistry;
            // The dialog id is used only here. Later runs update the existing progress dialog
            // whatever id they carry.
            this.activity.progressDialog = dialogRegistry = FeralCommonDialog.createDialog(this.dialogId, this.activity, this.activity, this.duration, this.title, this.message, this.caption, this.footer, this.color);
        } else {
            TextView textView;
            // A null title or message leaves the current text in place.
            if (this.title != null) {
                this.activity.progressDialog.title = this.title;
                textView = this.activity.progressDialog.titleView;
                if (textView != null) {
                    DialogRegistry.setTextSafely(textView, this.title);
                }
            }
            if (this.message != null) {
                this.activity.progressDialog.message = this.message;
                textView = this.activity.progressDialog.messageView;
                if (textView != null) {
                    DialogRegistry.setTextSafely(textView, this.message);
                }
            }
            DialogElement element;
            // A color of zero means no change. The color goes to the second component only when
            // that component exists, so shorter or sparse component arrays are left alone.
            if (this.color != 0 && 1 < this.activity.progressDialog.components.length && (element = this.activity.progressDialog.components[1]) != null) {
                element.color = this.color;
            }
            // Caption and duration are passed on every update, even when they are null or zero.
            this.activity.progressDialog.updateDialog(this.caption, null, this.duration, 0);
        }
    }
}
