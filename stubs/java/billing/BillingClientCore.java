// Stand-in for the Play Billing library's BillingClient (BillingClientImpl). It has no store and no catalogue:
// connecting succeeds, product details are built from the ids asked for (no price), the account owns nothing
// until a test adds a purchase, the purchase flow answers USER_CANCELED, and acknowledge/consume succeed only
// for owned tokens. Only the test-only statics at the bottom add owned purchases.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.belrebex.framework.CloudLockContinuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class BillingClientCore {
    // The account's purchases, shared by every client (as the Play Store account would be).
    private static final List<Purchase> owned = new ArrayList<>();
    // Purchases a test has armed: the next flow for that product buys it.
    private static final Map<String, Purchase> armed = new HashMap<>();

    private final PurchasesUpdateListener updateListener;
    private final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BillingClientCore");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean ready;

    public BillingClientCore(PurchasesUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /** Stand-in for BillingClient.Builder. */
    public static final class Builder {
        public final Context context;
        public support.ParamsHolder pendingPurchasesParams;
        public PurchasesUpdateListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Unlike the library's builder, this build never checks pendingPurchasesParams, which the
         * library requires to be set before it builds a client.
         */
        public BillingClientCore build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClientCore(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void logResult(int event, int operation, BillingStatus result) {
    }

    /**
     * Only submits the work: timeoutMillis, onTimeout and handler are ignored, so a query never
     * times out here, while the library also arranges for onTimeout to run if the work is still
     * pending after the delay.
     */
    public static Future<?> runAsync(Callable<?> work, long timeoutMillis, Runnable onTimeout, Handler handler, ExecutorService executor) {
        try {
            return executor.submit(work);
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    /**
     * Null here, so every listener below is called on the background daemon thread, whereas the
     * library delivers its callbacks on the main thread.
     */
    public Handler getCallbackHandler() {
        return null;
    }

    public ExecutorService getBackgroundExecutor() {
        return background;
    }

    public BillingStatus getConnectionFailure() {
        return BillingStatuses.NOT_CONNECTED;
    }

    /**
     * Answers at once on the caller's thread and never reports a disconnect, whereas the library's
     * setup answer comes later, after binding to the Play Store service.
     */
    public void startConnection(BillingConnectionListener listener) {
        ready = true;
        listener.onBillingSetupFinished(BillingStatuses.OK);
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetails(ProductQuery query, ProductDetailsResponseListener listener) {
        if (!ready) {
            listener.onProductDetailsResponse(BillingStatuses.NOT_CONNECTED, new ArrayList<>());
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (Object product : query.products) {
            ProductSpec spec = (ProductSpec) product;
            details.add(new ProductDetails(spec.productId, spec.productType));
        }
        background.execute(() -> listener.onProductDetailsResponse(BillingStatuses.OK, details));
    }

    public BillingStatus startPurchaseFlow(Activity activity, FlowParams params) {
        if (!ready) {
            return BillingStatuses.NOT_CONNECTED;
        }
        String productId = ((ProductParams) params.productParamsList.get(0)).productInfo.getProductId();
        Purchase bought;
        synchronized (owned) {
            bought = armed.remove(productId);
            if (bought != null) {
                owned.add(bought);
            }
        }
        background.execute(() -> {
            if (bought != null) {
                updateListener.onPurchasesUpdated(BillingStatuses.OK, Collections.singletonList(bought));
            } else {
                updateListener.onPurchasesUpdated(BillingStatuses.USER_CANCELED, null);
            }
        });
        return BillingStatuses.OK;
    }

    public void acknowledge(params.RequestParams params, CloudLockContinuation callback) {
        boolean found = false;
        synchronized (owned) {
            for (int i = 0; ready && i < owned.size(); i++) {
                Purchase p = owned.get(i);
                if (p.getPurchaseToken().equals(params.token)) {
                    owned.set(i, new Purchase(p.getProducts().get(0), p.getPurchaseToken(), p.getPurchaseState(), true, p.getPurchaseTime(), p.getOrderId()));
                    found = true;
                }
            }
        }
        BillingStatus result = !ready ? BillingStatuses.NOT_CONNECTED : found ? BillingStatuses.OK : BillingStatuses.ITEM_NOT_OWNED;
        background.execute(() -> callback.onBillingResult(result));
    }

    public void consume(callbacks.ResponseCallback callback, params.RequestParams params) {
        boolean found = false;
        synchronized (owned) {
            for (int i = 0; ready && i < owned.size() && !found; i++) {
                if (owned.get(i).getPurchaseToken().equals(params.token)) {
                    owned.remove(i);
                    found = true;
                }
            }
        }
        BillingStatus result = !ready ? BillingStatuses.NOT_CONNECTED : found ? BillingStatuses.OK : BillingStatuses.ITEM_NOT_OWNED;
        background.execute(() -> callback.onConsumeResponse(result, params.token));
    }

    /** The owned purchases, as the purchases query answers them. */
    public List<Purchase> ownedPurchases() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    // Test-only: never called from src/main.

    public static void addTestPurchase(Purchase purchase) {
        synchronized (owned) {
            owned.add(purchase);
        }
    }

    public static void armFlowPurchase(Purchase purchase) {
        synchronized (owned) {
            armed.put(purchase.getProducts().get(0), purchase);
        }
    }

    public static void resetTestState() {
        synchronized (owned) {
            owned.clear();
            armed.clear();
        }
    }
}
