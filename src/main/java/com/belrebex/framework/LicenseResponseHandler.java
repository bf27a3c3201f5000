/*
 * Holds one license check's policy, callback, nonce and app identity, and turns an outcome into a
 * callback. handleResponse lets the policy process the response code and data, then calls allow or
 * dontAllow with that same code, depending on the policy's allowAccess.
 */
package com.belrebex.framework;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.NullDeviceLimiter;
import com.google.android.vending.licensing.ResponseData;

public final class LicenseResponseHandler {
    public final LicensePolicy mPolicy;
    public final NullDeviceLimiter mDeviceLimiter;
    public final LicenseCheckerCallback mCallback;
    public final int mNonce;
    public final String mPackageName;
    public final String mVersionCode;

    public LicenseResponseHandler(LicensePolicy policy, NullDeviceLimiter deviceLimiter, LicenseCheckerCallback callback, int nonce, String packageName, String versionCode) {
        this.mPolicy = policy;
        this.mDeviceLimiter = deviceLimiter;
        this.mCallback = callback;
        this.mNonce = nonce;
        this.mPackageName = packageName;
        this.mVersionCode = versionCode;
    }

    public final void denyAccess() {
        // Reports a fixed code without consulting the policy.
        this.mCallback.dontAllow(8119);
    }

    public final void handleResponse(int i, ResponseData rawData) {
        // The policy processes this response before allowAccess is asked, so the decision is made
        // after it has seen the response.
        this.mPolicy.processServerResponse(i, rawData);
        if (this.mPolicy.allowAccess()) {
            this.mCallback.allow(i);
        } else {
            this.mCallback.dontAllow(i);
        }
    }
}
