/*
 * Holds the state of one dialog row and pushes it into the matching widget. createView builds the
 * widget once, and apply copies type-dependent fields into it after any change.
 */
package com.belrebex.framework.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One row of a dialog: type 0 is a text line, 1 a progress bar (value 0..1, negative is
 * indeterminate) and 2 a check box (value 0 or 1).
 */
public class DialogElement {
    public int type;
    public int color;
    public String text;
    public float value;
    public boolean enabled = true;
    public View view;

    public View createView(Context context) {
        if (this.type == 1) {
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // The bar works in thousandths, so a value of 0.5 shows as 500 of 1000.
            bar.setMax(1000);
            this.view = bar;
        } else if (this.type == 2) {
            CheckBox box = new CheckBox(context);
            // A user click writes straight back into value, so the dialog later reads the box's
            // current state from this field.
            box.setOnCheckedChangeListener((button, checked) -> this.value = checked ? 1.0f : 0.0f);
            this.view = box;
        } else {
            this.view = new TextView(context);
        }
        apply();
        return this.view;
    }

    /** Shows the fields in the view; does nothing before the view exists. */
    public void apply() {
        View view = this.view;
        if (view == null) {
            return;
        }
        view.setEnabled(this.enabled);
        if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            bar.setIndeterminate(this.value < 0.0f);
            // Math.round maps 0.3337 to 334 of 1000. A negative value still goes through, but the
            // indeterminate bar ignores it.
            bar.setProgress(Math.round(this.value * 1000.0f));
            // Colours with no alpha (the callers' style code 1) keep the theme's tint.
            if (Color.alpha(this.color) != 0) {
                bar.setProgressTintList(ColorStateList.valueOf(this.color));
            }
        } else {
            // CheckBox is itself a TextView, so after its checked state is set it also takes the
            // text below. A plain text line only takes the text.
            if (view instanceof CheckBox) {
                ((CheckBox) view).setChecked(this.value != 0.0f);
            }
            ((TextView) view).setText(this.text);
        }
    }
}
