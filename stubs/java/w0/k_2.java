// Stand-in for the Play Billing library's PurchasesResponseListener.
package w0;

import billing.BillingStatus;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface k_2 {
    void onQueryPurchasesResponse(BillingStatus result, List<Purchase> list);
}
