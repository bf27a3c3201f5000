// Stand-in for the Play Billing library's BillingFlowParams.ProductDetailsParams, built from a two-value builder (details, offer token).
package billing;

import com.android.billingclient.api.ProductDetails;

public final class ProductParams {
    public final ProductDetails productInfo;
    public final String offerToken;

    public ProductParams(common.StreamProvider builder) {
        this.productInfo = (ProductDetails) builder.first;
        this.offerToken = (String) builder.second;
    }
}
