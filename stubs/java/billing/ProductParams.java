// Stand-in for the Play Billing library's BillingFlowParams.ProductDetailsParams, built from a two-value builder (details, offer token).
package billing;

public final class ProductParams {
    public final w0.j_2 productInfo;
    public final String offerToken;

    public ProductParams(common.StreamProvider builder) {
        this.productInfo = (w0.j_2) builder.first;
        this.offerToken = (String) builder.second;
    }
}
