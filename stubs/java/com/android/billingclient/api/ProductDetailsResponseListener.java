// Stand-in for the Play Billing library's ProductDetailsResponseListener.
package com.android.billingclient.api;

import billing.BillingStatus;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingStatus result, List<ProductDetails> productDetailsList);
}
