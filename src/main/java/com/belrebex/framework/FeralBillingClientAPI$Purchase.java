/*
 * Wraps one billing library Purchase so native code can call plain getters by name. @Keep stops
 * code shrinking from renaming or removing the class and its methods, which lookups by name depend
 * on.
 */
package com.belrebex.framework;

import androidx.annotation.Keep;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

/**
 * The purchase handed to native code: a delegate to the billing library's Purchase.
 */
@Keep
public class FeralBillingClientAPI$Purchase {
    private final Purchase purchase;

    public FeralBillingClientAPI$Purchase(Purchase purchase) {
        this.purchase = purchase;
    }

    @Keep
    public ArrayList<String> getSkus() {
        // The product ids are copied into a new ArrayList, so the caller gets a mutable list of
        // its own under the name getSkus.
        return new ArrayList<>(purchase.getProducts());
    }

    @Keep
    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    @Keep
    public int getPurchaseState() {
        // The library's purchase state int is returned unchanged, so native code must use the same
        // constant values.
        return purchase.getPurchaseState();
    }

    @Keep
    public boolean isAcknowledged() {
        return purchase.isAcknowledged();
    }

    @Keep
    public String getOrderId() {
        return purchase.getOrderId();
    }

    @Keep
    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    @Keep
    public AccountIdentifiers getAccountIdentifiers() {
        return purchase.getAccountIdentifiers();
    }
}
