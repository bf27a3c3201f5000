// Stand-in for the Play Billing library's QueryProductDetailsParams: the list of ProductSpec asked for.
package billing;

import java.util.List;

public final class ProductQuery {
    public List products;
}
