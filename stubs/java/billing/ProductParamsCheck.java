// Stand-in for the Play Billing library's check that no ProductDetailsParams of a flow is null.
package billing;

import java.util.function.Consumer;

public final class ProductParamsCheck implements Consumer<Object> {
    @Override
    public void accept(Object productParams) {
        if (productParams == null) {
            throw new NullPointerException("ProductDetailsParams cannot be null.");
        }
    }
}
