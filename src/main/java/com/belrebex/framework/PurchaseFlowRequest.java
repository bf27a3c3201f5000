package com.belrebex.framework;

import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;

import billing.ProductParamsCheck;

public final class PurchaseFlowRequest extends BillingRequest {
    public final FeralGoogleBillingServices services;
    public final String sku;

    public PurchaseFlowRequest(FeralGoogleBillingServices services, String sku) {
        this.services = services;
        this.sku = sku;
    }

    @Override
    public final boolean execute() {
        // While Play services are awaited, the purchase completes at once with result 2 and the
        // request is removed.
        if (this.services.mIsWaitingPlayServices) {
            this.services.triggerPurchaseCompletedCallback(2, sku);
            return true;
        }
        // An empty details map or no entry for this SKU completes the purchase with result 1.
        FeralBillingClientAPI.SkuDetails skuDetails = this.services.mProductDetails.isEmpty() ? null : this.services.mProductDetails.get(sku);
        if (skuDetails == null) {
            this.services.triggerPurchaseCompletedCallback(1, sku);
            return true;
        }
        // The SKU and this request are stored as the current purchase before the flow is opened.
        this.services.mCurrentPurchaseSKU = skuDetails.getSku();
        this.services.mCurrentPurchaseRequest = this;
        this.services.showProgressBar(0, null);
        // paramsBuilder holds the product in first and, for products with one-time offer details
        // that carry a token, that offer token in second.
        common.StreamProvider paramsBuilder = new common.StreamProvider(17);
        ProductDetails productInfo = skuDetails.productDetails;
        paramsBuilder.first = productInfo;
        if (productInfo.getOneTimePurchaseOfferDetails() != null) {
            String offerToken = productInfo.getOneTimePurchaseOfferDetails().getOfferToken();
            if (offerToken != null) {
                paramsBuilder.second = offerToken;
            }
        }
        // second is filled only from one-time offer details. A product that has subscription
        // offers but no one-time offer token therefore fails the second check with a
        // NullPointerException from Guava.
        Preconditions.checkNotNull((ProductDetails) paramsBuilder.first, "ProductDetails is required for constructing ProductDetailsParams.");
        if (((ProductDetails) paramsBuilder.first).getSubscriptionOfferDetails() != null) {
            Preconditions.checkNotNull((String) paramsBuilder.second, "offerToken is required for constructing ProductDetailsParams for subscriptions.");
        }
        String accountId = this.services.mObfuscatedAccountID;
        // Exactly one ProductParams is sent, built from paramsBuilder; each entry is then passed
        // to ProductParamsCheck.
        ArrayList productParamsList = new ArrayList(Collections.singletonList(new billing.ProductParams(paramsBuilder)));
        boolean hasPackageName = false;
        boolean hasProducts = !productParamsList.isEmpty();
        if (!hasProducts) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        productParamsList.forEach(new ProductParamsCheck());
        billing.FlowParams flowParams = new billing.FlowParams();
        // hasPackageName records whether the first product's details carry a non-empty package
        // name.
        if (hasProducts && !((billing.ProductParams) productParamsList.get(0)).productInfo.getPackageName().isEmpty()) {
            hasPackageName = true;
        }
        flowParams.hasPackageName = hasPackageName;
        flowParams.obfuscatedAccountId = accountId;
        boolean hasOldPurchase = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
        boolean isEmpty = TextUtils.isEmpty(null);
        if (hasOldPurchase && !isEmpty) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }
        flowParams.updateParams = new support.ParamsHolder(28, false);
        flowParams.extras = new ArrayList();
        // ImmutableList.copyOf fixes the list, so later changes to productParamsList do not reach
        // flowParams.
        flowParams.productParamsList = ImmutableList.copyOf(productParamsList);
        PurchaseQueryHelper purchaseQueryHelper = this.services.mBillingClient;
        purchaseQueryHelper.getClass();
        billing.BillingStatus result = purchaseQueryHelper.billingClient.startPurchaseFlow(this.services.mActivity, flowParams);
        int responseCode = result.responseCode;
        this.services.getBillingResultDebugMsg(result);
        // A zero response code returns false, leaving the request pending at the head of its
        // queue, which stops PendingRequestRunner until it is cleared. Any other code reports the
        // result mapped from the code for this SKU and returns true, so the request is removed.
        boolean failed = responseCode != 0;
        if (!failed) {
            return failed;
        }
        this.services.triggerPurchaseCompletedCallback(this.services.getResultFromBillingResponse(responseCode), this.sku);
        return failed;
    }
}
