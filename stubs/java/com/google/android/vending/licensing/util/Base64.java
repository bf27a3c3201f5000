// Stand-in for the Google Play Licensing library's (LVL, not served by a public registry) Base64
// helper, over the JDK's MIME coder.
package com.google.android.vending.licensing.util;

public final class Base64 {
    private Base64() {}

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            // The MIME decoder skips every character outside the Base64 alphabet, while the
            // library's decoder skips only whitespace and rejects the rest.
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
