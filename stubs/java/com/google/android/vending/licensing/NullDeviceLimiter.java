// Stand-in for the Google Play Licensing library's (LVL, not served by a public registry)
// NullDeviceLimiter: a device limit that lets every user's device in.
package com.google.android.vending.licensing;

import com.belrebex.framework.LicensePolicy;

public final class NullDeviceLimiter {
    public int isDeviceAllowed(String userId) {
        // Unlike the real class, this stub implements no DeviceLimiter interface, and its value is
        // LicensePolicy.LICENSED.
        return LicensePolicy.LICENSED;
    }
}
