/*
 * Connects the game's native code to a billing client. Product-detail, purchase, consume and
 * acknowledge work is queued as requests keyed by an integer request type in a sorted map. A
 * shared runner on a single-thread scheduled executor drains that map. Billing callbacks update
 * the cached details and purchases, then remove their request type and call executePendingRequest
 * again so the next queued work can run. Results return to native code through the static native
 * methods, and purchase outcomes can also post a notification and dismiss the progress dialog. The
 * request map is guarded by a read-write lock, and the current purchase flow is closed under
 * mPurchaseUpdateMutex in onPendingPurchasesClose.
 */
package com.belrebex.framework;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import billing.BillingConnectionListener;
import billing.BillingStatus;
import billing.BillingClientCore;
import billing.PurchasesUpdateListener;
import support.ParamsHolder;
import tasks.BackgroundPurchaseCheck;
import common.PurchasesUpdateTask;

import com.android.billingclient.api.Purchase;
import com.belrebex.framework.fragments.DialogCallback;
import com.belrebex.framework.fragments.FeralCommonDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@Keep
public class FeralGoogleBillingServices implements BillingConnectionListener, SkuDetailsListener, PurchasesUpdateListener
{
    private static final String LOG_TAG = "[BILLING_SERVICES] ";
    public static final int PENDING_TIMER_REPEAT_MILLISECOND = 1000;
    public static final int PENDING_BG_TIMER_REPEAT_SECOND = 5;

    public static final int NOTIFICATION_ID_BASE = 10000;

    private static native void nativeProductDetails(FeralBillingClientAPI.SkuDetails[] items);
    private static native void nativeAcknowledgePurchase(FeralBillingClientAPI$Purchase purchase);
    private static native void nativeProcessPurchaseItems(boolean responseOk, FeralBillingClientAPI$Purchase[] items, boolean shouldAcknowledge);
    public static native void nativeConsumePurchaseCompleted(String productID, String payload, boolean successful);
    private static native void nativeRequestPurchaseCompleted(int resultCode, String productID);
    static native void nativeSetObfuscatedAccountID(String accountID);

    @NonNull
    public final String getBillingResultDebugMsg(@NonNull BillingStatus result)
    {
        // Formats a status as "(code) message"; for example, code 3 with message "x" gives "(3)
        // x".
        return "(" + result.responseCode + ") " + result.debugMessage;
    }

    public final String getPurchaseSkuID(FeralBillingClientAPI$Purchase p)
    {
        // Only the first SKU identifies a purchase, and a purchase with no SKUs yields the empty
        // string.
        ArrayList<String> skus = p.getSkus();
        if (!skus.isEmpty()) {
            return skus.get(0);
        }
        return "";
    }

    // Maps a billing response code to the framework's result code
    public final int getResultFromBillingResponse(int responseCode)
    {
        switch(responseCode)
        {
        // Several response codes share one result: -1, 2 and 12 all give 2, -2 and 5 both give 7,
        // and any unlisted code, such as 6, falls through to 10.
        case 0:
            return 0;
        case 1:
            return 3;
        case -1:
        case 2:
        case 12:
            return 2;
        case 3:
            return 8;
        case 4:
            return 1;
        case -2:
        case 5:
            return 7;
        case 7:
            return 4;
        case 8:
            return 5;
        default:
            return 10;
        }
    }

    /**
     * Set in connectBillingClientNow and set back to null by onBillingServiceDisconnected and
     * disconnectNow.
     */
    public PurchaseQueryHelper mBillingClient;
    boolean mIsPlayServicesOffline;
    boolean mIsExecutingRequests;
    /**
     * When true, onPlayServicesConnected (once an account ID exists) and
     * setPlayServicesOffline(true) restart the request runner.
     */
    boolean mIsWaitingPlayServices;
    /**
     * Blocks a second connection attempt while one is in flight and makes disconnectNow leave the
     * client alone. It is cleared when setup finishes or the service disconnects.
     */
    private boolean mIsConnecting;

    /**
     * Holds the configured product IDs in lower case. requestPurchase, consumePurchase and the
     * acknowledge methods compare incoming IDs exactly, so an ID passed with upper-case letters
     * counts as unknown.
     */
    final List<String> mProductIDs;
    /**
     * Keyed by SKU and replaced as a whole on each successful details response. An empty map is
     * taken as the sign that details still need fetching.
     */
    final Map<String, FeralBillingClientAPI.SkuDetails> mProductDetails;
    /**
     * Holds acknowledged purchased items added by processPurchaseItems; getPurchaseTime searches
     * it.
     */
    final List<FeralBillingClientAPI$Purchase> mPurchasedList;
    public final List<FeralBillingClientAPI$Purchase> mBgPendingPurchasesList;
    /**
     * Holds unacknowledged purchases keyed by purchase token. A purchase is entered before native
     * code is asked to acknowledge it, which keeps the same token from being sent twice. While the
     * map is non-empty, triggerPurchaseCompletedCallback keeps the progress dialog up.
     */
    final Map<String, FeralBillingClientAPI$Purchase> mPendingAcknowledgedList;
    /**
     * Holds queued requests per request type, with keys iterating in ascending order. The shown
     * callers use 100 for product details, 150 for waiting on native load, 200 for the purchases
     * refresh, 300 for consume, 400 for the purchase flow and 500 for acknowledge.
     */
    final SortedMap<Integer, LinkedList<BillingRequest>> mPendingRequests;

    /**
     * The repeating background check, created only when the first item is added to
     * mBgPendingPurchasesList.
     */
    public ScheduledFuture<?> mBgPendingPurchasesTask;

    /**
     * Describes the single purchase flow in progress. onPendingPurchasesClose reports under this
     * SKU, removes mCurrentPurchaseRequest from the type-400 queue and clears both fields.
     */
    public String mCurrentPurchaseSKU;
    public BillingRequest mCurrentPurchaseRequest;
    public Timer mCurrentPurchaseTimer;

    private FeralCommonDialog mProgressDialog;

    /**
     * Created lazily and then reused, so every executePendingRequest call submits the same runner
     * object.
     */
    private PendingRequestRunner mExecuteRequestTask;
    /**
     * Built on a single-thread scheduled executor, which runs its tasks one at a time. The
     * background purchase check is also scheduled on this executor.
     */
    public final TaskExecutor mTaskRunner;
    /**
     * Becomes true only once, because notifyNativeIsLoaded uses getAndSet, so only the first call
     * releases the type-150 requests.
     */
    final AtomicBoolean mNativeLoaded;
    /**
     * Guards mPendingRequests as well as the connect and disconnect steps.
     */
    final ReadWriteLock mTasksMutex;
    public final Object mPurchaseUpdateMutex;
    String mObfuscatedAccountID;

    final FeralGooglePlayServices mGooglePlayServices;
    public final FeralGameActivity mActivity;


    public FeralGoogleBillingServices(FeralGameActivity activity, FeralGooglePlayServices googlePlayServices)
    {
        mActivity = activity;
        mGooglePlayServices = googlePlayServices;
        // The service starts offline with no client; connecting begins only when
        // connectBillingClient is called.
        mIsPlayServicesOffline = true;
        mProductDetails = new HashMap<>();
        mPurchasedList = new ArrayList<>();
        mBgPendingPurchasesList = new ArrayList<>();
        mPendingAcknowledgedList = new HashMap<>();
        mPendingRequests = new TreeMap<>();
        mIsWaitingPlayServices = false;
        mIsConnecting = false;
        mCurrentPurchaseSKU = null;
        mCurrentPurchaseRequest = null;
        mCurrentPurchaseTimer = null;
        mProgressDialog = null;
        mExecuteRequestTask = null;
        mTaskRunner = new TaskExecutor(Executors.newSingleThreadScheduledExecutor());
        mNativeLoaded = new AtomicBoolean(false);
        mTasksMutex = new ReentrantReadWriteLock();
        mPurchaseUpdateMutex = new Object();

        final String[] skus = activity.getInAppProductsList();
        mProductIDs = new ArrayList<>();
        // A null list leaves mProductIDs empty. Every product-ID check then fails, and purchase
        // and consume calls go straight to their failure actions.
        if (skus != null)
        {
            for (String sku : skus) {
                mProductIDs.add(sku.toLowerCase());
            }
        }

        if(mProductIDs.isEmpty())
        {
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Pending Requests
    //
    //////////////////////////////////////////////////////////////////////////////////////

    private boolean hasPendingRequest(int requestType)
    {
        boolean result = false;

        mTasksMutex.readLock().lock();
        try
        {
            if(mPendingRequests.containsKey(requestType))
            {
                final LinkedList<BillingRequest> requests = mPendingRequests.get(requestType);
                // A type mapped to an empty list counts as having no pending request.
                result = requests != null && !requests.isEmpty();
            }
        }
        finally
        {
            mTasksMutex.readLock().unlock();
        }

        return result;
    }

    private void sendRequest(int requestType, boolean queueSubsequentRequests, final @NonNull BillingRequest request, @Nullable final Runnable callback)
    {
        // This runs on the task executor. With queueSubsequentRequests false, a request is dropped
        // if its type already has an entry, so repeated refreshes collapse into one. With true,
        // every request is appended. The callback runs only when the request is dropped.
        mTaskRunner.execute(new Runnable() {
            @Override
            public void run()
            {
                boolean needsExecution = false;
                mTasksMutex.writeLock().lock();
                try
                {
                    if(queueSubsequentRequests || !mPendingRequests.containsKey(requestType))
                    {
                        if(!mPendingRequests.containsKey(requestType))
                        {
                            mPendingRequests.put(requestType, new LinkedList<BillingRequest>());
                        }
                        mPendingRequests.get(requestType).add(request);
                        needsExecution = true;
                    }
                }
                finally
                {
                    mTasksMutex.writeLock().unlock();
                }

                if(needsExecution)
                {
                    executePendingRequest();
                }
                else
                {
                    if(callback != null)
                    {
                        callback.run();
                    }
                }
            }
        });
    }

    public final void removePendingRequest(final int requestType, final @Nullable BillingRequest request)
    {
        // Deferred to the executor so the removal runs after any sendRequest submitted earlier.
        mTaskRunner.execute(() -> removePendingRequestNow(requestType, request));
    }

    void removePendingRequestNow(int requestType, @Nullable BillingRequest request)
    {
        mTasksMutex.writeLock().lock();
        try
        {
            if (mPendingRequests.containsKey(requestType))
            {
                // With a request given, only that one is removed, and the type's key goes once its
                // list is empty. With null, the whole type is cleared at once, for example every
                // queued product-details refresh.
                if (request != null)
                {
                    final List<BillingRequest> list = mPendingRequests.get(requestType);
                    if (list != null) {
                        list.remove(request);
                    }

                    if (list == null || list.isEmpty()) {
                        mPendingRequests.remove(requestType);
                    }
                } else {
                    mPendingRequests.remove(requestType);
                }
            }
        }
        finally
        {
            mTasksMutex.writeLock().unlock();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Pending Request Execute Loop
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public final void executePendingRequest()
    {
        // Each call submits another run of the same runner, so callbacks can call this to re-check
        // the queue.
        if (mExecuteRequestTask == null)
        {
            mExecuteRequestTask = new PendingRequestRunner(this);
        }
        mTaskRunner.execute(mExecuteRequestTask);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Billing Client
    //
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBillingSetupFinished(@NonNull BillingStatus result)
    {
        final int responseCode = result.responseCode;

        getBillingResultDebugMsg(result);
        mIsConnecting = false;

        // A zero response starts draining the queue. Any other code is handled as a disconnect,
        // which drops the client so the next connect builds a new one.
        if(responseCode == 0)
        {
            executePendingRequest();
        }
        else
        {
            onBillingServiceDisconnected();
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        // Clearing mIsConnecting lets the next connectBillingClientNow try again.
        mBillingClient = null;
        mIsConnecting = false;
    }

    final void connectBillingClient()
    {
        mTaskRunner.execute(() -> connectBillingClientNow());
    }

    void connectBillingClientNow()
    {
        mTasksMutex.writeLock().lock();
        try
        {
            if (!mIsConnecting)
            {
                // Set under the write lock before the client is built, so a second connect queued
                // behind this one returns without creating another client.
                mIsConnecting = true;

                // Queues a product-details request now, so it is already in the map when setup
                // finishes and onBillingSetupFinished restarts the runner.
                refreshInAppProductsList();

                final ParamsHolder pendingPurchasesParams = new ParamsHolder(29, false);
                final BillingClientCore.Builder clientBuilder = new BillingClientCore.Builder(mActivity);
                clientBuilder.listener = this;
                clientBuilder.pendingPurchasesParams = pendingPurchasesParams;
                final BillingClientCore billingClient = clientBuilder.build();

                mBillingClient = new PurchaseQueryHelper(billingClient);
                mBillingClient.billingClient.startConnection(this);
            }
        }
        finally
        {
            mTasksMutex.writeLock().unlock();
        }
    }

    public void disconnect()
    {
        mTaskRunner.execute(() -> disconnectNow());
    }

    void disconnectNow()
    {
        mTasksMutex.writeLock().lock();
        try
        {
            // Teardown is skipped while a connection attempt is in flight, which leaves that
            // attempt's client in place.
            if (!mIsConnecting)
            {
                if (mBillingClient != null)
                {
                    mBillingClient.billingClient.endConnection();
                    mBillingClient = null;
                }
            }
        }
        finally
        {
            mTasksMutex.writeLock().unlock();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Product Details Refresh
    //
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSkuDetailsResponse(@NonNull BillingStatus result, @Nullable List<FeralBillingClientAPI.SkuDetails> skuDetailsList)
    {
        getBillingResultDebugMsg(result);
        // Check if sku details was successfully fetched. If successfully, then failure = false, or vice-versa.

        boolean failure = !(result.responseCode == 0 && skuDetailsList != null);
        // The cache is replaced only on a zero response that comes with a list. On failure the old
        // cache stays and native code receives null instead of an array.
        if(!failure)
        {
            mProductDetails.clear();
            for(FeralBillingClientAPI.SkuDetails details : skuDetailsList)
            {
                mProductDetails.put(details.getSku(), details);
            }
        }

        nativeProductDetails(failure ? null : skuDetailsList.toArray(new FeralBillingClientAPI.SkuDetails[skuDetailsList.size()]));

        // Clears all queued detail requests because one response answers them all, then restarts
        // the runner for the other types.
        removePendingRequest(100, null);
        executePendingRequest();
    }

    @Keep
    public void refreshInAppProductsList()
    {
        // Uses queue=false, so a refresh already waiting under type 100 absorbs this one.
        sendRequest(100, false, new BillingTask(this, 1), null);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Purchase Refresh and Acknowledge
    //
    //////////////////////////////////////////////////////////////////////////////////////

    @Keep
    public void notifyNativeIsLoaded()
    {
        if(!mNativeLoaded.getAndSet(true))
        {
            removePendingRequest(150, null);
            executePendingRequest();
        }
    }

    @Keep
    public void refreshInAppPurchases()
    {
        // An empty details cache also queues a details refresh, whose type 100 sorts ahead of this
        // type-200 purchases refresh.
        if(mProductDetails.isEmpty())
        {
            refreshInAppProductsList();
        }
        sendRequest(200, false, new BillingTask(this, 2), null);
    }

    @Keep
    private void acknowledgePurchase(String productID, String purchaseToken)
    {
        FeralBillingClientAPI$Purchase foundPurchaseItem = mPendingAcknowledgedList.get(purchaseToken);
        // Proceeds only when the token is still pending, its first SKU equals this known product
        // ID and it is not yet acknowledged. Any mismatch is ignored, and nothing is reported
        // back.
        if(mProductIDs.contains(productID) && foundPurchaseItem != null && getPurchaseSkuID(foundPurchaseItem).equals(productID) && !foundPurchaseItem.isAcknowledged())
        {
            // Uses queue=true, so several purchases can wait for acknowledgement at once.
            sendRequest(500, true, new AcknowledgePurchaseRequest(this, foundPurchaseItem, productID, purchaseToken), null);
        }
    }

    @Keep
    public void acknowledgePurchaseFailed(String productID, String purchaseToken)
    {
        FeralBillingClientAPI$Purchase foundPurchaseItem = mPendingAcknowledgedList.get(purchaseToken);
        if(mProductIDs.contains(productID) && foundPurchaseItem != null && getPurchaseSkuID(foundPurchaseItem).equals(productID) && !foundPurchaseItem.isAcknowledged())
        {
            // Dropping the token lets a later purchase update send this purchase to native code
            // for acknowledgement again, because processPurchaseItems skips only tokens still in
            // the map.
            mPendingAcknowledgedList.remove(purchaseToken);
            triggerPurchaseCompletedCallback(9, productID);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Purchase Flow Request
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public final void showPurchaseNotification(String productID, boolean success)
    {
        FeralBillingClientAPI.SkuDetails details = mProductDetails.get(productID);
        // Falls back to the raw product ID as the display name when no details are cached.
        String name = details != null ? details.getTitle() : productID;
        // Adding the next unique ID to the base means each call posts under a fresh notification
        // ID.
        int nID = NOTIFICATION_ID_BASE + Utilities.nextUniqueId();

        int titleRes = R.string.PURCHASE_COMPLETED;
        int bodyRes = R.string.PURCHASE_COMPLETED_BODY;
        if (!success)
        {
            titleRes = R.string.PURCHASE_FAILED;
            bodyRes = R.string.PURCHASE_FAILED_BODY;
        }

        String title = mActivity.getResources().getString(titleRes);
        // Replaces the {name} placeholder in the body text with the title or ID chosen above.
        String body = mActivity.getResources().getString(bodyRes).replace("{name}", name);

        mActivity.sendNotification(title, body, nID);
    }

    // Pending purchases checks

    private void startBackgroundPurchasesUpdate(final FeralBillingClientAPI$Purchase foundPurchaseItem)
    {
        mTaskRunner.execute(() -> startBackgroundPurchasesUpdateNow(foundPurchaseItem));
    }

    private void startBackgroundPurchasesUpdateNow(final FeralBillingClientAPI$Purchase foundPurchaseItem)
    {
        // Runs on the executor thread. The check is scheduled only once, and later items join the
        // list it reads. The first run comes 5 s after scheduling, and each later run comes 5 s
        // after the previous one ends.
        mBgPendingPurchasesList.add(foundPurchaseItem);
        if(mBgPendingPurchasesTask == null)
        {
            final ScheduledExecutorService executor = (ScheduledExecutorService) mTaskRunner.executor;
            mBgPendingPurchasesTask = executor != null ? executor.scheduleWithFixedDelay(
                    new BackgroundPurchaseCheck(this, 5),
                    PENDING_BG_TIMER_REPEAT_SECOND,
                    PENDING_BG_TIMER_REPEAT_SECOND,
                    TimeUnit.SECONDS) : null;
        }
    }

    public void waitNativeLoaded()
    {
        // Parks a type-150 request until notifyNativeIsLoaded removes it; once native code has
        // loaded, this call does nothing.
        if(!mNativeLoaded.get())
        {
            sendRequest(150, false, new BillingTask(this, 0), null);
        }
    }

    public void onPendingPurchasesClose(String purchaseToken)
    {
        synchronized(mPurchaseUpdateMutex)
        {
            // Ends the purchase flow in progress. A purchase found by token in a known state is
            // reported with result 6 and handed to the background check; otherwise result 10 is
            // reported. Nothing is reported when no flow is in progress.
            if(mCurrentPurchaseTimer != null)
            {
                mCurrentPurchaseTimer.cancel();
                mCurrentPurchaseTimer = null;
            }

            if(mCurrentPurchaseRequest != null)
            {
                int resultCode = 10;

                // Query purchase details
                FeralBillingClientAPI$Purchase foundPurchaseItem = queryPurchaseItem(purchaseToken);
                if(foundPurchaseItem != null && foundPurchaseItem.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE)
                {
                    resultCode = 6;
                    startBackgroundPurchasesUpdate(foundPurchaseItem);
                }

                // Reported under the stored SKU, not the purchaseToken argument.
                triggerPurchaseCompletedCallback(resultCode, mCurrentPurchaseSKU);
                // Removes only this flow's request, so other queued purchases keep their place,
                // then restarts the runner for the next one.
                removePendingRequest(400, mCurrentPurchaseRequest);
                mCurrentPurchaseRequest = null;
                mCurrentPurchaseSKU = null;
                executePendingRequest();
            }
        }
    }

    // Request Purchase Communications

    @Keep
    public void requestPurchase(String productID)
    {
        Runnable action = () -> requestPurchaseNow(productID);
        // An unknown product ID fails at once through requestPurchaseNow, which reports result 1
        // without touching the queue. A known ID is queued with queue=true so every call is kept,
        // preceded by a details refresh when the cache is empty.
        if (mProductIDs.contains(productID))
        {
            if (mProductDetails.isEmpty())
            {
                refreshInAppProductsList();
            }
            sendRequest(400, true, new PurchaseFlowRequest(this, productID), action);
        }
        else
        {
            mTaskRunner.execute(action);
        }
    }

    @Keep
    public long getPurchaseTime(String productID)
    {
        // Returns the time of the first cached acknowledged purchase that contains the ID, or -1
        // when none does.
        long timePurchase = -1;
        for(FeralBillingClientAPI$Purchase item : mPurchasedList)
        {
            if(item.getSkus().contains(productID))
            {
                timePurchase = item.getPurchaseTime();
                break;
            }
        }

        return timePurchase;
    }

    private void requestPurchaseNow(String productID)
    {
        triggerPurchaseCompletedCallback(1, productID);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Purchase Flow Completed
    //
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPurchasesUpdated(@NonNull BillingStatus result, @Nullable List<Purchase> list)
    {
        // Handed to the executor so the update runs in order with queued request work.
        mTaskRunner.execute(new PurchasesUpdateTask(this, result, list));
    }

    public final void triggerPurchaseCompletedCallback(int resultCode, String productID)
    {
        // The progress dialog stays up while acknowledgements are still pending.
        if(mPendingAcknowledgedList.isEmpty())
        {
            hideProgressBar();
        }

        // Results 6, 4 and 3 post no notification. Any other result notifies, and it counts as
        // success only for 0; for example, 9 from acknowledgePurchaseFailed shows a failure
        // notification.
        if(resultCode != 6 &&
            resultCode != 4 &&
            resultCode != 3)
        {
            showPurchaseNotification(productID, resultCode == 0);
        }

        nativeRequestPurchaseCompleted(resultCode, productID);
    }

    final FeralBillingClientAPI$Purchase queryPurchaseItem(String purchaseToken)
    {
        // Query purchase details
        final PurchasesResult queryPurchases = mBillingClient.queryPurchases();
        final List<FeralBillingClientAPI$Purchase> resultPurchasesList = queryPurchases.purchases;

        FeralBillingClientAPI$Purchase foundPurchaseItem = null;
        // Returns null when the query fails, returns no items, or holds no purchase with this
        // token.
        boolean success = queryPurchases.billingResult.responseCode == 0 &&
                resultPurchasesList != null && !resultPurchasesList.isEmpty();
        if (success)
        {
            for (FeralBillingClientAPI$Purchase p : resultPurchasesList)
            {
                if(p.getPurchaseToken().equals(purchaseToken))
                {
                    foundPurchaseItem = p;
                    break;
                }
            }
        }

        return foundPurchaseItem;
    }

    public final void processPurchaseItems(@NonNull BillingStatus result, List<FeralBillingClientAPI$Purchase> resultPurchasesList, boolean startedByUser)
    {
        int responseCode = result.responseCode;

        // Only PURCHASED items are used. Acknowledged ones go to mPurchasedList and to native code
        // in one batch. Unacknowledged ones go to native code one at a time for acknowledgement
        // unless their token is already pending.
        if (resultPurchasesList != null)
        {
            final List<FeralBillingClientAPI$Purchase> purchases = new ArrayList<>(resultPurchasesList.size());

            // Response codes 0 and 7: OK and item already owned
            boolean purchasesOK = responseCode == 0 ||
                              responseCode == 7;

            for (FeralBillingClientAPI$Purchase p : resultPurchasesList)
            {
                String purchaseToken = p.getPurchaseToken();
                String productID = getPurchaseSkuID(p);

                final int purchaseState = p.getPurchaseState();
                final boolean acknowledged = p.isAcknowledged();
                final String orderID = p.getOrderId();
                String encObfAccId = null;
                if (p.getAccountIdentifiers() != null)
                {
                    encObfAccId = p.getAccountIdentifiers().obfuscatedAccountId;
                }

                if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    if(p.isAcknowledged())
                    {
                        mPurchasedList.add(p);
                        purchases.add(p);
                    }
                    else if(!mPendingAcknowledgedList.containsKey(purchaseToken))
                    {
                        mPendingAcknowledgedList.put(purchaseToken, p);
                        nativeAcknowledgePurchase(p);
                    }
                }
            }

            if(!purchases.isEmpty())
            {
                // purchasesOK travels with the batch so native code learns whether the response
                // was 0 or 7. startedByUser is passed as the acknowledge flag.
                nativeProcessPurchaseItems(purchasesOK, purchases.toArray(new FeralBillingClientAPI$Purchase[purchases.size()]), startedByUser);
                return;
            }
        }

        // Reached for a null list or when no acknowledged purchase was found, even if some were
        // sent for acknowledgement above.
        nativeProcessPurchaseItems(false, null, false);
    }

    @Keep
    public void consumePurchase(String productID, String purchaseToken)
    {
        Runnable action = () -> consumePurchaseCompletedNow(productID, purchaseToken);
        // An unknown product ID reports an unsuccessful consume straight to native code from the
        // executor. A known ID is queued with queue=true.
        if(mProductIDs.contains(productID))
        {
            sendRequest(300, true, new ConsumePurchaseRequest(this, productID, purchaseToken), action);
        }
        else
        {
            mTaskRunner.execute(action);
        }
    }

    private static void consumePurchaseCompletedNow(String productID, String purchaseToken)
    {
        nativeConsumePurchaseCompleted(productID, purchaseToken, false);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // Progress Dialog
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public final void showProgressBar(final int resId, @Nullable DialogCallback callback)
    {
        mActivity.runOrQueue(true, () -> showProgressBarNow(resId, callback));
    }

    void showProgressBarNow(int resId, @Nullable DialogCallback callback)
    {
        int resource = resId;
        // A resource ID of 0 selects the default progress text.
        if(resource == 0)
        {
            resource = R.string.billing_progress_default;
        }
        // An existing dialog is updated in place rather than re-created. A Cancel button is added
        // only when a callback is given.
        if(mProgressDialog == null)
        {
            String cancelTitle = null;
            if(callback != null)
            {
                cancelTitle = mActivity.getResources().getString(R.string.DLG_BUTTON_CANCEL);
            }

            mProgressDialog = FeralCommonDialog.createDialog(0, mActivity, callback, -1,
                    null,mActivity.getResources().getString(R.string.billing_progress_message),
                    mActivity.getNativeString(resource), cancelTitle, 1);
        }
        else
        {
            mProgressDialog.updateDialog(mActivity.getNativeString(resource), null, -1, 0);
        }

    }

    public final void hideProgressBar()
    {
        if(mProgressDialog != null)
        {
            // The field is checked again inside hideProgressBarNow, so a dialog already dismissed
            // between the two checks is not dismissed twice.
            mActivity.runOrQueue(true, () -> hideProgressBarNow());
        }
    }

    void hideProgressBarNow()
    {
        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void onPlayServicesConnected()
    {
        // Restarts the runner only when requests are waiting on Play services and an account ID is
        // now available.
        if(mIsWaitingPlayServices && mGooglePlayServices.getAccountID() != null)
        {
            executePendingRequest();
        }
    }

    // Busy while consume, purchase or acknowledge requests are pending
    public boolean isBusy()
    {
        boolean result;

        mTasksMutex.readLock().lock();
        try
        {
            // The read lock is held around three hasPendingRequest calls that each take it again.
            // ReentrantReadWriteLock allows that reentry, and holding the lock keeps the three
            // checks consistent.
            result = hasPendingRequest(300) ||
                     hasPendingRequest(400) ||
                     hasPendingRequest(500);
        }
        finally
        {
            mTasksMutex.readLock().unlock();
        }

        return result;
    }

    public void setPlayServicesOffline(boolean isOffline)
    {
        mIsPlayServicesOffline = isOffline;

        // Going offline while requests wait on Play services also restarts the runner so it can
        // re-check those requests.
        if(isOffline && mIsWaitingPlayServices)
        {
            executePendingRequest();
        }
    }
}
