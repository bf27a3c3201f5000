// Stand-in for the Play Billing library's Purchase: the fields a purchase carries, set by its constructor.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;
    private final long purchaseTime;
    private final String orderId;

    public Purchase(String productId, String purchaseToken, int purchaseState, boolean acknowledged, long purchaseTime, String orderId) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseTime = purchaseTime;
        this.orderId = orderId;
    }

    /**
     * One product only; the library's Purchase can list several.
     */
    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Always null here, unlike the library, which returns identifiers the purchase carries.
     */
    public AccountIdentifiers getAccountIdentifiers() {
        return null;
    }
}
