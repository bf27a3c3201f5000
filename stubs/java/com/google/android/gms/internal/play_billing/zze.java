// Stand-in for the Play Billing library's logger (zze.zzl = warning log).
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class zze {
    public static void zzl(String tag, String message) {
        Log.w(tag, message);
    }
}
