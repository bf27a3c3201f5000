// Stand-in for the Play Billing library's timeout of an asynchronous purchases query: answers the listener with a timeout.
package billing;

import com.android.billingclient.api.PurchasesResponseListener;

import java.util.Collections;

public final class QueryTimeoutRunnable implements Runnable {
    public final BillingClientCore client;
    public final PurchasesResponseListener listener;
    public final int kind;

    public QueryTimeoutRunnable(BillingClientCore client, PurchasesResponseListener listener, int kind) {
        this.client = client;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        listener.onQueryPurchasesResponse(new BillingStatus(-3, "Timeout communicating with service."), Collections.emptyList());
    }
}
