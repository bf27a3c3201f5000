// Stand-in for the Play Billing library's ProductDetails: built from the id and type asked for; title and
// description are the id; no price (the stand-in has no catalogue), so getOneTimePurchaseOfferDetails() is null.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;

    public ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return productId;
    }

    public String getDescription() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return null;
    }

    /**
     * Null for every product here, even subscriptions, for which the library gives their offers.
     */
    public List getSubscriptionOfferDetails() {
        return null;
    }

    public String getPackageName() {
        return "";
    }

    /** The one-time purchase offer: formatted price, micros, currency and offer token. */
    public static final class OneTimePurchaseOfferDetails {
        private String formattedPrice;
        private long priceAmountMicros;
        private String priceCurrencyCode;
        private String offerToken;

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
