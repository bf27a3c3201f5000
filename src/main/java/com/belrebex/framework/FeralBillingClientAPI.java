package com.belrebex.framework;

import androidx.annotation.Keep;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

@Keep
public class FeralBillingClientAPI implements w0.m_2, w0.k_2 {
    private static final String LOG_TAG = "[BILLING_API] ";

    private final SkuDetailsListener mSkuDetailsResponseListener;
    final Object mQueryPurchasesLock;
    PurchasesResult mPurchaseResult;

    /**
     * purchaseResponseListener is accepted but not stored.
     */
    public FeralBillingClientAPI(SkuDetailsListener skuDetailsResponseListener, w0.k_2 purchaseResponseListener) {
        this(skuDetailsResponseListener);
    }

    private FeralBillingClientAPI(SkuDetailsListener skuDetailsResponseListener) {
        mQueryPurchasesLock = new Object();
        mSkuDetailsResponseListener = skuDetailsResponseListener;
    }

    @Override
    public void onProductDetailsResponse(billing.BillingStatus billingResult, List<w0.j_2> productDetailsList) {
        ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
        for (w0.j_2 product : productDetailsList) {
            skuDetailsList.add(new SkuDetails(product));
        }

        mSkuDetailsResponseListener.onSkuDetailsResponse(billingResult, skuDetailsList);
    }

    @Override
    public void onQueryPurchasesResponse(billing.BillingStatus billingResult, List<Purchase> list) {
        synchronized (mQueryPurchasesLock) {
            mPurchaseResult = new PurchasesResult(billingResult, list);
            // Stores the result before notify, so a thread waiting on mQueryPurchasesLock finds it
            // set on waking. notify wakes only one waiter.
            mQueryPurchasesLock.notify();
        }
    }

    public static class SkuDetails {
        public final w0.j_2 productDetails;

        public SkuDetails(w0.j_2 productDetails) {
            this.productDetails = productDetails;
        }

        @Keep
        public String getDescription() {
            return productDetails.f;
        }

        @Keep
        public String getPrice() {
            // Only "inapp" products report a price. Every other type returns "".
            switch (productDetails.d) {
                case "inapp": {
                    return productDetails.a() != null ? productDetails.a().a : "";
                }
                default:  {
                    return "";
                }
            }
        }

        @Keep
        public long getPriceAmountMicros() {
            // Returns -1 for non-"inapp" products and 0 for an "inapp" product whose a() is null,
            // so callers can tell the two cases apart.
            switch (productDetails.d) {
                case "inapp": {
                    return productDetails.a() != null ? productDetails.a().b : 0;
                }
                default:  {
                    return -1;
                }
            }
        }

        @Keep
        public String getPriceCurrencyCode() {
            switch (productDetails.d) {
                case "inapp": {
                    return productDetails.a() != null ? productDetails.a().c : "";
                }
                default:  {
                    return "";
                }
            }
        }

        @Keep
        public String getSku() {
            return productDetails.c;
        }

        @Keep
        public String getTitle() {
            return productDetails.e;
        }
    }
}
