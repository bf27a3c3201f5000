/*
 * Acknowledges one purchase as a queued billing request. execute reads the purchase token, builds
 * acknowledge parameters and hands them to the billing client. The callback later reports the
 * outcome through a PurchaseResultTask. execute returns true as soon as the call is issued, so the
 * request leaves its queue without waiting for the response.
 */
package com.belrebex.framework;

public final class AcknowledgePurchaseRequest extends BillingRequest {
    public final FeralGoogleBillingServices services;
    public final FeralBillingClientAPI$Purchase purchase;
    public final String sku;
    public final String developerPayload;

    public AcknowledgePurchaseRequest(FeralGoogleBillingServices services, FeralBillingClientAPI$Purchase purchase, String sku, String developerPayload) {
        this.services = services;
        this.purchase = purchase;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    @Override
    public final boolean execute() {
        this.services.getPurchaseSkuID(this.purchase);
        this.purchase.getOrderId();
        String purchaseToken = this.purchase.getPurchaseToken();
        // A purchase without a token cannot be acknowledged, and the exception propagates to
        // whoever runs execute.
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        params.RequestParams acknowledgeParams = new params.RequestParams(4);
        acknowledgeParams.token = purchaseToken;
        CloudLockContinuation acknowledgeCallback = new CloudLockContinuation(this, this.sku, this.developerPayload, this.purchase, 2);
        this.services.mBillingClient.billingClient.acknowledge(acknowledgeParams, acknowledgeCallback);
        return true;
    }
}
