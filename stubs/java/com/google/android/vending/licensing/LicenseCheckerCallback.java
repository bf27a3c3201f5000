// Stand-in for the Google Play Licensing library's (LVL, not served by a public registry)
// LicenseCheckerCallback: the answer of one licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
