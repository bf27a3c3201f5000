// Stand-in for the Play Billing library's ProductDetailsResponseListener.
package w0;

import billing.BillingStatus;

import java.util.List;

public interface m_2 {
    void onProductDetailsResponse(BillingStatus result, List<j_2> productDetailsList);
}
