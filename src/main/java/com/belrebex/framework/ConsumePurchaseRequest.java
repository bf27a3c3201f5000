/*
 * Consumes an owned purchase for a SKU as a queued billing request. execute looks in the services'
 * purchased list for the first purchase whose SKU matches and, if expectedToken is set, whose
 * token equals it. With a match it starts consume with a ResponseCallback and returns false, so
 * the request stays pending at the head of its queue. With no match it reports completion to
 * native code with a null token and false, and returns true.
 */
package com.belrebex.framework;

import java.util.Iterator;

public final class ConsumePurchaseRequest extends BillingRequest {
    public final FeralGoogleBillingServices services;
    public final String sku;
    public final String expectedToken;

    public ConsumePurchaseRequest(FeralGoogleBillingServices services, String sku, String expectedToken) {
        this.services = services;
        this.sku = sku;
        this.expectedToken = expectedToken;
    }

    @Override
    public final boolean execute() {
        Iterator it = this.services.mPurchasedList.iterator();
        String token;
        // token holds the token of the last purchase examined until a match breaks the loop.
        // Running off the end resets it to null. Example: list [A, B] where only A has another SKU
        // and B's token differs from expectedToken gives null, so nothing is consumed.
        while (true) {
            if (!it.hasNext()) {
                token = null;
                break;
            }
            FeralBillingClientAPI$Purchase purchase = (FeralBillingClientAPI$Purchase) it.next();
            token = purchase.getPurchaseToken();
            if (this.services.getPurchaseSkuID(purchase).equals(this.sku)) {
                String expected = this.expectedToken;
                // A null expectedToken accepts any purchase with the SKU.
                if (expected == null || expected.equals(token)) {
                    break;
                }
            }
        }
        boolean done = false;
        if (token != null) {
            params.RequestParams consumeParams = new params.RequestParams(5);
            consumeParams.token = token;
            callbacks.ResponseCallback consumeCallback = new callbacks.ResponseCallback(this, 3, this.sku, this);
            this.services.mBillingClient.billingClient.consume(consumeCallback, consumeParams);
        } else {
            FeralGoogleBillingServices.nativeConsumePurchaseCompleted(this.sku, null, false);
            done = true;
        }
        return done;
    }
}
