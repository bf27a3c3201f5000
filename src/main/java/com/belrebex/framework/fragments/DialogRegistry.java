/*
 * Builds the dialogs in code and keeps a process-wide map from dialog id to live dialog, so other
 * threads can look one up and update it. onCreateView stacks title, message, components, caption,
 * custom view and button row, in that order. The setters store values in fields and, where a view
 * already exists, push them into it at once.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the framework's dialogs: title, message, components, caption, an optional custom view
 * and a row of buttons, built in code. Registered dialogs (FeralCommonDialog) are found by id.
 */
public abstract class DialogRegistry extends DialogFragment {
    /**
     * Guarded by its own monitor in all three accessors, since lookups may come from threads other
     * than the UI thread.
     */
    private static final HashMap<Integer, DialogRegistry> dialogs = new HashMap<>();

    public int dialogId;
    public String title;
    public String message;
    public String caption;
    public TextView titleView;
    public TextView messageView;
    public TextView captionView;
    public DialogElement[] components = {};
    public boolean hintVisible;
    public CharSequence hintText;
    public FeralGameActivity activity;
    public DialogCallback callback;
    private View customView;
    private final ArrayList<Button> buttons = new ArrayList<>();

    public static DialogRegistry findDialog(int id) {
        synchronized (dialogs) {
            return dialogs.get(id);
        }
    }

    static void register(DialogRegistry dialog) {
        synchronized (dialogs) {
            // A second dialog with the same id replaces the first in the map.
            dialogs.put(dialog.dialogId, dialog);
        }
    }

    static void unregister(DialogRegistry dialog) {
        synchronized (dialogs) {
            // Removes the entry only if it still maps to this dialog, so an older dialog being
            // destroyed cannot unregister a newer one with the same id.
            dialogs.remove(dialog.dialogId, dialog);
        }
    }

    /** Sets the text at once on the UI thread, else posts it to the view. */
    public static void setTextSafely(TextView view, String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setText(text);
        } else {
            // post queues the update on the view's UI thread.
            view.post(() -> view.setText(text));
        }
    }

    public void setCustomView(View view) {
        this.customView = view;
    }

    /** Adds a button; a press calls onButtonClicked(id, which). A null label uses labelRes. */
    public void setButton(int id, int labelRes, int which, CharSequence label) {
        // Needs the fragment attached, because both the Button and getString use its activity.
        Button button = new Button(getActivity());
        button.setText(label != null ? label : getString(labelRes));
        button.setOnClickListener(v -> onButtonClicked(id, which));
        this.buttons.add(button);
    }

    public abstract void onButtonClicked(int id, int which);

    public void updateHint() {
        // Only the flag changes; no view is touched here.
        this.hintVisible = !TextUtils.isEmpty(this.hintText);
    }

    /** Shows the caption row only while it has text. */
    public void refreshLayout() {
        if (this.captionView != null) {
            this.captionView.setVisibility(TextUtils.isEmpty(this.caption) ? View.GONE : View.VISIBLE);
            // Requested again so the dialog resizes when the caption row appears or disappears.
            this.captionView.requestLayout();
        }
    }

    /** Null texts stay unchanged; the progress goes to the bar, components[1], when there is one. */
    public void updateDialog(String caption, String message, float progress, int flags) {
        if (caption != null) {
            this.caption = caption;
            if (this.captionView != null) {
                setTextSafely(this.captionView, caption);
                refreshLayout();
            }
        }
        if (message != null) {
            this.message = message;
            if (this.messageView != null) {
                setTextSafely(this.messageView, message);
            }
        }
        // Only index 1 is treated as the bar, so a dialog with fewer than two components ignores
        // progress.
        if (this.components.length > 1 && this.components[1] != null) {
            this.components[1].value = progress;
            this.components[1].apply();
        }
    }

    public void setItemState(int index, int value, boolean enabled) {
        if (index < 0 || index >= this.components.length || this.components[index] == null) {
            return;
        }
        // The int becomes the element's float value: 1 checks a check box, and 0 clears it.
        this.components[index].value = value;
        this.components[index].enabled = enabled;
        this.components[index].apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme());
        // The title is drawn by titleView instead, so the window's own title bar is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Sixteen density-independent pixels: on a screen with density 2.0 this is 32 px of
        // padding.
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        this.titleView = new TextView(context);
        this.titleView.setText(this.title);
        root.addView(this.titleView);
        this.messageView = new TextView(context);
        this.messageView.setText(this.message);
        root.addView(this.messageView);
        for (DialogElement element : this.components) {
            if (element != null) {
                root.addView(element.createView(context));
            }
        }
        this.captionView = new TextView(context);
        this.captionView.setText(this.caption);
        root.addView(this.captionView);
        // Run only after captionView exists, so an empty caption starts hidden.
        refreshLayout();
        if (this.customView != null) {
            root.addView(this.customView);
        }
        LinearLayout row = new LinearLayout(context);
        for (Button button : this.buttons) {
            row.addView(button);
        }
        // The buttons are added again on the next onCreateView.
        this.buttons.clear();
        root.addView(row);
        return root;
    }
}
