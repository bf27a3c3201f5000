/*
 * An InputFilter that rebuilds each edit from only the code points whose script is allowed. The
 * constructor collects the scripts of the given locales once, and filter checks every inserted
 * code point against that set. When nothing was dropped, filter returns null and the edit goes
 * through unchanged.
 */
package com.belrebex.framework;

import android.icu.lang.UScript;
import android.icu.util.ULocale;
import android.os.LocaleList;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;

import java.util.HashSet;

/**
 * Drops characters written in a script that none of the locales uses. Common and inherited
 * characters (digits, punctuation, marks) stay, and number and phone inputs keep every digit.
 */
public final class LocaleInputFilter implements InputFilter {
    private final HashSet<Integer> scripts = new HashSet<>();
    private final boolean numeric;

    public LocaleInputFilter(int inputType, LocaleList locales) {
        int inputClass = inputType & InputType.TYPE_MASK_CLASS;
        // Only the class bits decide, so a number field with signed or decimal flags still counts
        // as numeric.
        this.numeric = inputClass == InputType.TYPE_CLASS_NUMBER || inputClass == InputType.TYPE_CLASS_PHONE;
        for (int i = 0; locales != null && i < locales.size(); i++) {
            // Likely subtags supply the script that a bare language implies: en becomes
            // en_Latn_US, giving LATIN. A null or empty list leaves the set empty, so only common,
            // inherited and, in numeric fields, digit characters pass.
            for (int script : UScript.getCode(ULocale.addLikelySubtags(ULocale.forLocale(locales.get(i))))) {
                this.scripts.add(script);
            }
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; ) {
            int codePoint = Character.codePointAt(source, i);
            int script = UScript.getScript(codePoint);
            // With only an English locale, a Cyrillic letter is dropped. A Devanagari digit is
            // kept only in a number or phone field.
            if (script == UScript.COMMON || script == UScript.INHERITED || this.scripts.contains(script)
                    || (this.numeric && Character.isDigit(codePoint))) {
                kept.appendCodePoint(codePoint);
            }
            // Stepping by charCount keeps a surrogate pair together, so a supplementary character
            // is kept or dropped whole.
            i += Character.charCount(codePoint);
        }
        // Null keeps the source as it is.
        return kept.length() == end - start ? null : kept;
    }
}
