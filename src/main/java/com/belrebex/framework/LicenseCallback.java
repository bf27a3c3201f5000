/*
 * Receives license check outcomes for the FeralGameActivity stored in transport, which must be set
 * before any callback arrives. allow drains the startup queue at most once under
 * FeralGameActivity.nativeLock, while errors and denials show a dialog on the UI thread through
 * UiActionRunnable.
 */
package com.belrebex.framework;

import com.google.android.vending.licensing.LicenseCheckerCallback;

public final class LicenseCallback implements LicenseCheckerCallback {
    /**
     * Set true by the first allow that drains the queue; later allow calls then skip draining.
     */
    public boolean initFailed;
    public Object transport;

    @Override
    public void allow(int reason) {
        synchronized (FeralGameActivity.nativeLock) {
            if (!((FeralGameActivity) transport).isFinishing() && !initFailed) {
                this.initFailed = true;
                ((FeralGameActivity) transport).drainStartupQueue();
            }
        }
    }

    @Override
    public void applicationError(int errorCode) {
        if (((FeralGameActivity) transport).isFinishing()) return;
        // Error code 3 maps to reason 8119 and any other code to 2584; dontAllow then shows dialog
        // 0 for 2584 and dialog 1 for every other reason.
        if (errorCode == 3) {
            dontAllow(8119);
        } else {
            dontAllow(2584);
        }
    }

    @Override
    public void dontAllow(int reason) {
        FeralGameActivity activity = (FeralGameActivity) transport;
        if (activity.isFinishing()) return;
        if (reason == 2584) {
            activity.runOnUiThread(new UiActionRunnable(this, 0, 1));
        } else {
            activity.runOnUiThread(new UiActionRunnable(this, 1, 1));
        }
    }
}
