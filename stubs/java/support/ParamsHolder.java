// Stand-in for the Play Billing library's PendingPurchasesParams (kind 29) and SubscriptionUpdateParams (kind 28).
package support;

public final class ParamsHolder {
    public final int kind;
    /**
     * Only a flag here, unlike SubscriptionUpdateParams, which carries an old purchase token.
     */
    public final boolean enabled;

    public ParamsHolder(int kind, boolean enabled) {
        this.kind = kind;
        this.enabled = enabled;
    }
}
