/*
 * Creates a dialog, registers it under its id and shows it through the activity's FragmentManager.
 * Each button reports its own id to the callback, and the dialog dismisses itself unless the
 * callback returns true. When destroyed, it unregisters itself and clears the activity's
 * progressDialog if that still points to it.
 */
package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrebex.framework.FeralGameActivity;

/**
 * The framework's common dialog, registered under its id while it exists. A button reports its
 * id to the callback as which, with the components' values on an accept (-1) and null otherwise;
 * the dialog then dismisses unless the callback returns true.
 */
public class FeralCommonDialog extends DialogRegistry {

    /** A component handed in by the engine. */
    public static class Component extends DialogElement {}

    /**
     * Parallel arrays: ids[i] is the id of the button labelled labels[i], so ids must be at least
     * as long as labels.
     */
    private String[] labels;
    private int[] ids;

    public static FeralCommonDialog showDialog(int id, FeralGameActivity activity, DialogCallback callback, String title, String message, String caption, String[] labels, int[] ids, Component[] components) {
        FeralCommonDialog dialog = new FeralCommonDialog();
        dialog.labels = labels;
        dialog.ids = ids;
        if (components != null) {
            // A null array leaves the empty default, so the dialog has no component rows.
            dialog.components = components;
        }
        return dialog.open(id, activity, callback, title, message, caption);
    }

    /** A progress dialog: components[1] is the bar. A null cancelLabel means no button; cancel reports 1. */
    public static FeralCommonDialog createDialog(int id, FeralGameActivity activity, DialogCallback callback, float progress, String title, String message, String caption, String cancelLabel, int color) {
        FeralCommonDialog dialog = new FeralCommonDialog();
        if (cancelLabel != null) {
            dialog.labels = new String[]{cancelLabel};
            dialog.ids = new int[]{1};
        }
        DialogElement bar = new DialogElement();
        bar.type = 1;
        bar.value = progress;
        bar.color = color;
        // The bar sits at index 1 to match the slot updateDialog feeds progress into, so on a
        // press state holds null and then the bar's value.
        dialog.components = new DialogElement[]{null, bar};
        return dialog.open(id, activity, callback, title, message, caption);
    }

    /** Two buttons reporting 0 and 1. */
    public static FeralCommonDialog showChoiceDialog(FeralGameActivity activity, DialogCallback callback, String title, String message, String button1, String button2) {
        // Id 0 and no caption, with the first button reporting 0 and the second 1.
        return showDialog(0, activity, callback, title, message, null, new String[]{button1, button2}, new int[]{0, 1}, null);
    }

    private FeralCommonDialog open(int id, FeralGameActivity activity, DialogCallback callback, String title, String message, String caption) {
        this.dialogId = id;
        this.activity = activity;
        this.callback = callback;
        this.title = title;
        this.message = message;
        this.caption = caption;
        // Back and outside touches cannot close the dialog, so it closes only through a button
        // whose callback returns false.
        setCancelable(false);
        // Registered before show, so findDialog finds the dialog immediately, before its views
        // exist.
        register(this);
        // The tag includes the id: id 7 gives FeralCommonDialog7.
        show(activity.getFragmentManager(), "FeralCommonDialog" + id);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.labels != null) {
            for (int i = 0; i < this.labels.length; i++) {
                // Each button passes -1 as which, so every press collects the component values. A
                // label is always given, so labelRes 0 is never looked up.
                setButton(this.ids[i], 0, -1, this.labels[i]);
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onButtonClicked(int id, int which) {
        Object[] state = null;
        if (which == -1) {
            state = new Object[this.components.length];
            for (int i = 0; i < state.length; i++) {
                // Each non-null element's float value is boxed as a Float, and empty slots stay
                // null.
                state[i] = this.components[i] == null ? null : this.components[i].value;
            }
        }
        // The button's id goes to the callback in its which position, and a dialog with no
        // callback always dismisses.
        if (this.callback == null || !this.callback.onDialogResult(this, this.dialogId, id, state)) {
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        unregister(this);
        // A closed progress dialog is not updated again: the next update shows a new one.
        if (this.activity.progressDialog == this) {
            this.activity.progressDialog = null;
        }
        super.onDestroy();
    }
}
