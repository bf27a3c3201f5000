/*
 * Lets the game set up, fill, show, read and dismiss a text input dialog without depending on
 * TextInputDialogFragment, which implements it.
 */
package com.belrebex.framework.fragments;

import android.app.FragmentManager;
import android.os.LocaleList;

import com.belrebex.framework.FeralGameActivity;

public interface TextInputCallbacks {
    void setInputType(int inputType);

    String getText();

    void setHintLocales(LocaleList hintLocales);

    void setFilterByLocale(boolean filterByLocale);
    
    void setMaxLength(int maxLength);

    void setText(String text, FeralGameActivity gameActivity);

    void show(FragmentManager fm, String tag);

    void dismiss();
}
