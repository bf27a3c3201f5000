// Stand-in for the Play Billing library's QueryProductDetailsParams.Product, built from a two-value builder (id, type).
package billing;

public final class ProductSpec {
    public final String productId;
    public final String productType;

    /**
     * Nothing checks that id or type was given, unlike the library's builder, which throws when
     * either is missing.
     */
    public ProductSpec(common.StreamProvider builder) {
        this.productId = (String) builder.first;
        this.productType = (String) builder.second;
    }
}
