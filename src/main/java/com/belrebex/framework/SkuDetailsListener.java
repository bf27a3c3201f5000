/*
 * Callback interface that receives a billing status together with a list of SkuDetails.
 */
package com.belrebex.framework;

import java.util.List;

public interface SkuDetailsListener {
    void onSkuDetailsResponse(billing.BillingStatus result, List<FeralBillingClientAPI.SkuDetails> list);
}
