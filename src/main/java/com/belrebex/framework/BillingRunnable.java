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
                FeralGoogleBillingServices.runHideProgressBar(services);
                break;
            case 1:
                FeralGoogleBillingServices.runDisconnect(services);
                break;
            default:
                FeralGoogleBillingServices.runConnectBillingClient(services);
                break;
        }
    }
}
