// Stand-in for the Play Billing library's PurchasesUpdatedListener.
package billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesUpdateListener {
    void onPurchasesUpdated(BillingStatus result, List<Purchase> list);
}
