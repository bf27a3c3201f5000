// Stand-in for the Play Billing library's shaded Preconditions (zzbe.zzc = checkNotNull).
package com.google.android.gms.internal.play_billing;

public final class zzbe {
    public static <T> T zzc(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
