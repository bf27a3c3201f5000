/*
 * Adapts billing library query callbacks for the game. Product results are wrapped as SkuDetails
 * and passed to the SkuDetailsListener. Purchase results are stored in mPurchaseResult, and one
 * thread waiting on mQueryPurchasesLock is woken. SkuDetails exposes the id, title and description
 * directly, but gives price fields only for "inapp" products that have a one-time offer.
 */
package com.belrebex.framework;

import androidx.annotation.Keep;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.ArrayList;
import java.util.List;

@Keep
public class FeralBillingClientAPI implements ProductDetailsResponseListener, PurchasesResponseListener {
    private static final String LOG_TAG = "[BILLING_API] ";

    private final SkuDetailsListener mSkuDetailsResponseListener;
    /**
     * The result is written and notify is called while holding this monitor, so a thread waiting
     * on it finds mPurchaseResult already set when it wakes.
     */
    final Object mQueryPurchasesLock;
    /**
     * Latest purchase query result, replaced on each response; read it while holding
     * mQueryPurchasesLock.
     */
    PurchasesResult mPurchaseResult;

    public FeralBillingClientAPI(SkuDetailsListener skuDetailsResponseListener, PurchasesResponseListener purchaseResponseListener) {
        this(skuDetailsResponseListener);
    }

    private FeralBillingClientAPI(SkuDetailsListener skuDetailsResponseListener) {
        mQueryPurchasesLock = new Object();
        mSkuDetailsResponseListener = skuDetailsResponseListener;
    }

    /**
     * Wraps every ProductDetails in list order, so an empty list is forwarded as an empty list
     * with the same billing status.
     */
    @Override
    public void onProductDetailsResponse(billing.BillingStatus billingResult, List<ProductDetails> productDetailsList) {
        ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
        for (ProductDetails product : productDetailsList) {
            skuDetailsList.add(new SkuDetails(product));
        }

        mSkuDetailsResponseListener.onSkuDetailsResponse(billingResult, skuDetailsList);
    }

    @Override
    public void onQueryPurchasesResponse(billing.BillingStatus billingResult, List<Purchase> list) {
        synchronized (mQueryPurchasesLock) {
            mPurchaseResult = new PurchasesResult(billingResult, list);
            // notify wakes a single waiting thread, not all of them.
            mQueryPurchasesLock.notify();
        }
    }

    public static class SkuDetails {
        public final ProductDetails productDetails;

        public SkuDetails(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        @Keep
        public String getDescription() {
            return productDetails.getDescription();
        }

        /**
         * Returns the formatted price only for "inapp" products with a one-time offer; other
         * product types, or a missing offer, give an empty string.
         */
        @Keep
        public String getPrice() {
            switch (productDetails.getProductType()) {
                case "inapp": {
                    return productDetails.getOneTimePurchaseOfferDetails() != null ? productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() : "";
                }
                default:  {
                    return "";
                }
            }
        }

        @Keep
        public long getPriceAmountMicros() {
            // Returns -1 for non-"inapp" products and 0 for an "inapp" product with no one-time offer,
            // so callers can tell the two cases apart.
            switch (productDetails.getProductType()) {
                case "inapp": {
                    return productDetails.getOneTimePurchaseOfferDetails() != null ? productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() : 0;
                }
                default:  {
                    return -1;
                }
            }
        }

        /**
         * Follows the same rules as getPrice: the currency code for an "inapp" product with a
         * one-time offer, and an empty string otherwise.
         */
        @Keep
        public String getPriceCurrencyCode() {
            switch (productDetails.getProductType()) {
                case "inapp": {
                    return productDetails.getOneTimePurchaseOfferDetails() != null ? productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() : "";
                }
                default:  {
                    return "";
                }
            }
        }

        @Keep
        public String getSku() {
            return productDetails.getProductId();
        }

        @Keep
        public String getTitle() {
            return productDetails.getTitle();
        }
    }
}
