/*
 * Carries what a consume result needs; the billing services are reached through the request held
 * in owner. The handling is posted to mTaskRunner, where native code first learns the outcome,
 * with a response code of 0 reported as success. After that the request leaves the pending list
 * and the next pending request is executed.
 */
package callbacks;

import com.belrebex.framework.ConsumePurchaseRequest;
import com.belrebex.framework.FeralGoogleBillingServices;

/**
 * Kind 3 is the consume callback: owner is the ConsumePurchaseRequest, data its SKU and extra the
 * request to remove. The result is handled on mTaskRunner.
 */
public final class ResponseCallback {
    public final Object owner;
    public final int kind;
    public final Object data;
    public final Object extra;

    public ResponseCallback(Object owner, int kind, Object data, Object extra) {
        this.owner = owner;
        this.kind = kind;
        this.data = data;
        this.extra = extra;
    }

    public void onConsumeResponse(billing.BillingStatus result, String purchaseToken) {
        FeralGoogleBillingServices services = ((ConsumePurchaseRequest) this.owner).services;
        String sku = (String) this.data;
        ConsumePurchaseRequest request = (ConsumePurchaseRequest) this.extra;
        services.mTaskRunner.execute(() -> {
            FeralGoogleBillingServices.nativeConsumePurchaseCompleted(sku, purchaseToken, result.responseCode == 0);
            services.removePendingRequest(300, request);
            services.executePendingRequest();
        });
    }
}
