/*
 * A BillingRequest whose execute does one of three billing steps chosen by taskKind. Kind 0
 * reports whether the native side is loaded. Kind 1 builds and checks a product-details query for
 * every configured product ID, then hands it to the client with a FeralBillingClientAPI listener.
 * Any other kind fetches owned purchases at once and passes them on. Kind 1 throws
 * IllegalArgumentException for any rule its query breaks and always returns false.
 */
package com.belrebex.framework;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class BillingTask extends BillingRequest {

    public final int taskKind;
    public final FeralGoogleBillingServices services;

    public BillingTask(FeralGoogleBillingServices services, int taskKind) {
        super();
        this.taskKind = taskKind;
        this.services = services;
    }

    @Override
    public final boolean execute() {
        switch (taskKind) {
            case 0:
                // Kind 0 only reads mNativeLoaded and changes nothing.
                return services.mNativeLoaded.get();
            case 1: {
                new ArrayList();
                ArrayList productTypes = new ArrayList();
                List productIds = services.mProductIDs;
                // productTypes holds the single entry "inapp", and Math.min below makes every
                // product reuse the last entry; with three IDs, indices 0, 1 and 2 all map to
                // index 0.
                productTypes.clear();
                productTypes.add("inapp");
                ArrayList params = new ArrayList();
                for (int i = 0; i < productIds.size(); i++) {
                    common.StreamProvider productBuilder = new common.StreamProvider(18);
                    productBuilder.first = productIds.get(i);
                    productBuilder.second = productTypes.get(Math.min(i, productTypes.size() - 1));
                    // The first product that fails a check aborts the whole query rather than
                    // being skipped; with the type fixed to "inapp", only a null product ID can
                    // trigger one of these checks.
                    if ("first_party".equals(productBuilder.second)) {
                        throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
                    }
                    if (productBuilder.first == null) {
                        throw new IllegalArgumentException("Product id must be provided.");
                    }
                    if (productBuilder.second == null) {
                        throw new IllegalArgumentException("Product type must be provided.");
                    }
                    params.add(new billing.ProductSpec(productBuilder));
                }
                billing.ProductQuery query = new billing.ProductQuery();
                // An empty mProductIDs list arrives here with no params and throws, so at least
                // one product ID must be configured before kind 1 runs.
                if (params.isEmpty()) {
                    throw new IllegalArgumentException("Product list cannot be empty.");
                }
                HashSet types = new HashSet();
                Iterator it = params.iterator();
                while (it.hasNext()) {
                    billing.ProductSpec param = (billing.ProductSpec) it.next();
                    // play_pass_subs products are left out of the same-type check; all other
                    // products must share one type, and mixing two types throws.
                    if (!"play_pass_subs".equals(param.productType)) {
                        types.add(param.productType);
                    }
                }
                if (types.size() > 1) {
                    throw new IllegalArgumentException("All products should be of the same product type.");
                }
                query.products = ImmutableList.copyOf(params);
                if (query.products == null) {
                    throw new IllegalArgumentException("Product list must be set to a non empty list.");
                }
                // The validated list is shared by reference with a fresh ProductQuery, which is
                // the one sent to the client.
                billing.ProductQuery copy = new billing.ProductQuery();
                copy.products = query.products;
                PurchaseQueryHelper queryHelper = services.mBillingClient;
                queryHelper.getClass();
                FeralBillingClientAPI listener = new FeralBillingClientAPI(services, null);
                queryHelper.billingClient.queryProductDetails(copy, listener);
                return false;
            }
            default: {
                PurchasesResult purchasesResult = services.mBillingClient.queryPurchases();
                ArrayList purchaseList = purchasesResult.purchases;
                billing.BillingStatus billingResult = purchasesResult.billingResult;
                // Purchases are handled only for response code 0 with a non-empty list; errors and
                // empty results are dropped, yet execute still returns true.
                if (billingResult.responseCode == 0 && purchaseList != null && !purchaseList.isEmpty()) {
                    services.processPurchaseItems(billingResult, purchaseList, true);
                }
                return true;
            }
        }
    }
}
