/*
 * Stores the latest licence server response and grants access only while that response equals
 * LICENSED. Any other code, including the starting RETRY, denies access.
 */
package com.belrebex.framework;

import com.google.android.vending.licensing.ResponseData;

/**
 * Strict licence policy: access is allowed only while the last server response was LICENSED. No
 * cache, grace period or persistence.
 */
public final class LicensePolicy {
    public static final int LICENSED = 256;
    public static final int NOT_LICENSED = 8119;
    public static final int RETRY = 2584;
    /**
     * Starts as RETRY, so allowAccess is false until the first response arrives.
     */
    private int lastResponse = RETRY;

    /**
     * Synchronized with allowAccess, so a response stored on one thread is seen by a check on
     * another.
     */
    public synchronized void processServerResponse(int response, ResponseData rawData) {
        lastResponse = response;
    }

    public synchronized boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
