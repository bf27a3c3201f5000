/*
 * Creates or updates the activity's one progress dialog. The first run builds it through
 * FeralCommonDialog.createDialog from all fields and stores it on the activity. Later runs change
 * that dialog in place and ignore dialogId, so a different id does not create a second dialog. A
 * null title or message keeps the current text, and a color of 0 keeps the current color.
 */
package com.belrebex.framework;

import android.widget.TextView;

import com.belrebex.framework.fragments.DialogElement;
import com.belrebex.framework.fragments.DialogRegistry;
import com.belrebex.framework.fragments.FeralCommonDialog;

public final class DialogUpdateAction implements Runnable {
    public final String message;
    public final String title;
    public final FeralGameActivity activity;
    public final String caption;
    public final String cancelLabel;
    public final float progress;
    public final int color;
    public final int dialogId;

    public DialogUpdateAction(FeralGameActivity activity, int dialogId, float progress, String title, String message, String caption, String cancelLabel, int color) {
        this.activity = activity;
        this.dialogId = dialogId;
        this.progress = progress;
        this.title = title;
        this.message = message;
        this.caption = caption;
        this.cancelLabel = cancelLabel;
        this.color = color;
    }

    @Override
    public final void run() {
        if (this.activity.progressDialog == null) {
            this.activity.progressDialog = FeralCommonDialog.createDialog(this.dialogId, this.activity, this.activity, this.progress, this.title, this.message, this.caption, this.cancelLabel, this.color);
        } else {
            TextView textView;
            if (this.title != null) {
                // The text is stored on the dialog even when its view does not exist yet.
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
            // The color goes to the second component only when the array has at least two entries
            // and that slot is filled. A shorter array or an empty slot skips the color without an
            // error.
            if (this.color != 0 && 1 < this.activity.progressDialog.components.length && (element = this.activity.progressDialog.components[1]) != null) {
                element.color = this.color;
            }
            // Caption and progress are passed on every update, even when they are null or zero.
            this.activity.progressDialog.updateDialog(this.caption, null, this.progress, 0);
        }
    }
}
