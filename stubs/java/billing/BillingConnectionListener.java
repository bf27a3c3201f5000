// Stand-in for the Play Billing library's BillingClientStateListener.
package billing;

public interface BillingConnectionListener {
    void onBillingSetupFinished(BillingStatus result);

    void onBillingServiceDisconnected();
}
