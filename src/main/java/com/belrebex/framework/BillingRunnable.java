/*
 * Posts one of three billing actions as a Runnable: kind 0 hides the progress bar, kind 1
 * disconnects, and any other kind connects the billing client, each through the matching Now
 * method.
 */
package com.belrebex.framework;

public final class BillingRunnable implements Runnable {

    public final int taskKind;
    public final FeralGoogleBillingServices services;

    public BillingRunnable(FeralGoogleBillingServices services, int taskKind) {
        this.taskKind = taskKind;
        this.services = services;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                services.hideProgressBarNow();
                break;
            case 1:
                services.disconnectNow();
                break;
            default:
                services.connectBillingClientNow();
                break;
        }
    }
}
