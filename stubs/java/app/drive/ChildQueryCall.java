// Stand-in for the Play Billing library's purchases-query worker (kind 2): answers the listener with the owned purchases.
package app.drive;

import billing.BillingClientCore;
import billing.BillingStatuses;

import java.util.concurrent.Callable;

public final class ChildQueryCall implements Callable<Object> {
    public final int kind;
    public final BillingClientCore client;
    public final w0.k_2 listener;

    public ChildQueryCall(int kind, BillingClientCore client, w0.k_2 listener) {
        this.kind = kind;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Object call() {
        listener.onQueryPurchasesResponse(BillingStatuses.OK, client.ownedPurchases());
        return null;
    }
}
