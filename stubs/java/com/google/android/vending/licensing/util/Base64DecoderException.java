// Stand-in for the Google Play Licensing library's (LVL, not served by a public registry)
// Base64DecoderException: input that is not Base64.
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
