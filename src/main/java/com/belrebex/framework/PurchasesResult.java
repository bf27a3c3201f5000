/*
 * Holds a billing status and the purchases wrapped as FeralBillingClientAPI$Purchase.
 */
package com.belrebex.framework;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PurchasesResult {
    public final billing.BillingStatus billingResult;
    public final ArrayList purchases;

    public PurchasesResult(billing.BillingStatus billingResult, List list) {
        this.billingResult = billingResult;
        // A null list leaves purchases null rather than empty, so readers must handle both.
        if (list == null) {
            this.purchases = null;
            return;
        }
        this.purchases = new ArrayList();
        // An exception while wrapping ends the loop silently and keeps the purchases added before
        // it.
        try {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                this.purchases.add(new FeralBillingClientAPI$Purchase((Purchase) it.next()));
            }
        } catch (Exception e) {
        }
    }
}
