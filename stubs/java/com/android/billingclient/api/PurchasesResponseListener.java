// Stand-in for the Play Billing library's PurchasesResponseListener.
package com.android.billingclient.api;

import billing.BillingStatus;

import java.util.List;

public interface PurchasesResponseListener {
    /**
     * The Play Billing listener takes a BillingResult first; this stub takes a BillingStatus
     * instead.
     */
    void onQueryPurchasesResponse(BillingStatus result, List<Purchase> list);
}
