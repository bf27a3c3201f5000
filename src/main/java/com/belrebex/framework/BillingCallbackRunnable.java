/*
 * Defers one of two FeralGoogleBillingServices calls to the thread that runs it. Kind 0 shows the
 * progress bar with a dialog callback, kind 1 removes a pending BillingRequest, and both pass code
 * through. Any other kind does nothing.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogCallback;


public final class BillingCallbackRunnable implements Runnable {

    public final int taskKind;
    public final Object services;
    public final int code;
    public final Object payload;

    /**
     * taskKind comes last here, unlike the field order; payload must match the kind, or run throws
     * ClassCastException.
     */
    public BillingCallbackRunnable(Object services, int code, Object payload, int taskKind) {
        this.taskKind = taskKind;
        this.services = services;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                ((FeralGoogleBillingServices) services).showProgressBarNow(code, (DialogCallback) payload);
                return;
            case 1:
                ((FeralGoogleBillingServices) services).removePendingRequestNow(code, (BillingRequest) payload);
                return;
        }
    }
}
