/*
 * Implements a text input dialog on top of DialogRegistry. The game stores settings and starting
 * text through the TextInputCallbacks setters. onCreateView builds the field and the OK/Cancel
 * buttons, and onStart applies the input type, filters and text each time the dialog starts. OK,
 * Cancel and the keyboard's Done button all lead to onButtonClicked, which saves the typed text on
 * confirm, reports the result to gameActivity and dismisses the dialog.
 */
package com.belrebex.framework.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.LocaleInputFilter;
import com.belrebex.framework.R;

import java.util.ArrayList;

//=============================================================================

public class TextInputDialogFragment extends DialogRegistry implements TextInputCallbacks, TextView.OnEditorActionListener {

    //-------------------------------------------------------------------------

    public TextInputDialogFragment() {}

    public TextInputDialogFragment(int i) {}

    //-------------------------------------------------------------------------
    // Interface

    @Override
    public void setInputType(int inputType) {
        // The value is only stored, and onStart applies it, so it must be set before the dialog
        // starts to take effect.
        this.inputType = inputType;
    }

    //-------------------------------------------------------------------------

    @Override
    public String getText() {
        return this.text;
    }

    //-------------------------------------------------------------------------

    @Override
    public void setHintLocales(LocaleList hintLocales) {
        this.hintLocales = hintLocales;
    }

    //-------------------------------------------------------------------------

    @Override
    public void setFilterByLocale(boolean filterByLocale) {
        this.filterByLocale = filterByLocale;
    }

    //-------------------------------------------------------------------------

    @Override
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    //-------------------------------------------------------------------------

    @Override
    public void setText(String text, FeralGameActivity gameActivity) {
        // Null becomes "", so getText never returns null once setText has run.
        if (null == text) { text = ""; }
        this.text = text;

        // Before onCreateView the text is only stored, and onStart copies it in. Once the field
        // exists, the update is posted to the UI thread through a DelayedAction.
        if (null != this.editText) {
            gameActivity.runOnUiThread(new DelayedAction(20, this, text));
        }
    }

    //-------------------------------------------------------------------------
    // Button callbacks

    @Override
    public void onButtonClicked(int id, int whichButton) {
        // -1 is the code given to the OK button in onCreateView and the code onEditorAction
        // passes, so only those two copy the field into text. Cancel (-2) leaves the previous text
        // as getText's result.
        boolean positiveButton = whichButton == -1;
        if (positiveButton) {
            this.text = this.editText.getText().toString();
        }
        // With no gameActivity set, the result reaches nobody, but the dialog is still dismissed.
        FeralGameActivity gameActivity = this.gameActivity;
        if (null != gameActivity) {
            gameActivity.completeTextInputAndHideOverlay(positiveButton);
        }
        this.dismiss();
    }

    //-------------------------------------------------------------------------

    @Override
    public void updateHint() {
        super.updateHint();
        // Needs editText, so it works only after onCreateView. hintText shows only while
        // hintVisible is set; otherwise the hint is cleared.
        this.editText.setHint(this.hintVisible ? this.hintText : null);
    }

    //-------------------------------------------------------------------------

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (null != window) {
            window.setSoftInputMode(0x35);
        }
        return dialog;
    }

    //-------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflated without attaching to the parent. The layout goes to setCustomView, and the view
        // returned is whatever super.onCreateView builds.
        View view = inflater.inflate(R.layout.text_input_dialog, viewGroup, false);

        setCustomView(view);
        this.setButton(1, R.string.ok, -1, null);
        this.setButton(2, R.string.cancel, -2, null);
        View message = view.findViewById(R.id.text_input_message);
        message.setVisibility(View.GONE);

        EditText editText = view.findViewById(R.id.text_input_field);
        this.editText = editText;
        // Adding IME_ACTION_DONE makes the keyboard offer Done, which onEditorAction treats as OK.
        int imeOptions = editText.getImeOptions() | EditorInfo.IME_ACTION_DONE;
        editText.setImeOptions(imeOptions);
        // Hint locales are read here at view creation, so calling setHintLocales later affects
        // only the locale filter built in onStart.
        editText.setImeHintLocales(this.hintLocales);
        editText.setShowSoftInputOnFocus(true);
        editText.setOnEditorActionListener(this);

        return super.onCreateView(inflater, viewGroup, savedInstanceState);
    }

    //-------------------------------------------------------------------------
    // Text listeners

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes Done; other actions return false, so the default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.onButtonClicked(0, -1);
            return true;
        }
        return false;
    }

    //-------------------------------------------------------------------------

    @Override
    @SuppressLint("WrongConstant")
    public void onStart() {
        super.onStart();

        // Zero keeps the input type from the layout.
        if (this.inputType != 0) {
            this.editText.setInputType(this.inputType);
        }

        // Filters are rebuilt on every start and replace any earlier set. A maxLength of zero or
        // less means no length limit.
        ArrayList<InputFilter> inputFilter = new ArrayList<>();
        if (this.maxLength > 0) {
            inputFilter.add(new InputFilter.LengthFilter(this.maxLength));
        }
        if (this.filterByLocale) {
            inputFilter.add(new LocaleInputFilter(this.inputType, this.hintLocales));
        }
        this.editText.setFilters(inputFilter.toArray(new InputFilter[0]));

        // Set after the filters so the starting text passes through them too. With maxLength 5,
        // "abcdefgh" shows as "abcde", while text keeps the full string until OK is pressed.
        this.editText.setText(this.text);
        this.editText.requestFocus();
        // Selecting everything lets the first keystroke replace the starting text.
        this.editText.selectAll();
    }

    //-------------------------------------------------------------------------
    public FeralGameActivity gameActivity;

    //-------------------------------------------------------------------------
    public EditText editText;
    /**
     * Defaults of 0, null and false mean the layout's input type, no length limit and no locale
     * filter until the setters change them.
     */
    public int inputType;
    public String text;
    public LocaleList hintLocales;
    public boolean filterByLocale;
    public int maxLength;
}
