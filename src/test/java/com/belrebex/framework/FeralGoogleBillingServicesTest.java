package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.belrebex.gridlegends_android.MainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import billing.BillingClientCore;

/**
 * In-app billing as the engine drives it: each test calls FeralGoogleBillingServices' engine entry
 * points and reads what reached the engine stand-in (log tag "Engine").
 */
@RunWith(RobolectricTestRunner.class)
public class FeralGoogleBillingServicesTest {
	/**
	 * Every billing call in the log starts with this prefix, and billingCalls keeps only those
	 * lines, so calls from other classes never break the exact-list assertions.
	 */
	private static final String CALL = "FeralGoogleBillingServices.";

	private MainActivity activity;
	private FeralGoogleBillingServices billing;
	private String product;

	/**
	 * The store is reset before the activity is built, so start-up sees an empty store. The first
	 * two waits run the main looper because start-up sign-in finishes there. The second wait also
	 * needs an account id and an empty request queue, so no start-up work can log after the clear.
	 * The start-up wait expects one details item per product id, here a single one.
	 */
	@Before
	public void startGame() {
		BillingClientCore.resetTestState();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		billing = activity.billing;
		product = activity.getInAppProductsList()[0];
		// The engine reports it has loaded; start-up's connection then refreshes the products.
		billing.notifyNativeIsLoaded();
		awaitEngine(CALL + "nativeProductDetails(SkuDetails[1])", true);
		await(() -> activity.play.getAccountID() != null && billing.mPendingRequests.isEmpty(), "start-up never settled", true);
		// After this clear, each test's log holds only its own calls.
		ShadowLog.clear();
	}

	/**
	 * Resetting again means purchases seeded or armed by one test never reach the next.
	 */
	@After
	public void forgetPurchases() {
		BillingClientCore.resetTestState();
	}

	/**
	 * An id missing from the product list is answered with code 1 and nothing else. The
	 * single-element list proves that no account-id call and no store flow happened.
	 */
	@Test
	public void unknownProductCompletesWithCodeOneWithoutTheStore() {
		billing.requestPurchase("no.such.product");

		awaitEngine(CALL + "nativeRequestPurchaseCompleted(1, \"no.such.product\")", false);
		assertEquals(Collections.singletonList(CALL + "nativeRequestPurchaseCompleted(1, \"no.such.product\")"), billingCalls());
	}

	/**
	 * With no purchase armed, the flow ends in the cancel that the service reports as code 3.
	 * Before the flow, the engine is handed the MD5 of the Play account id, hashed through the
	 * activity's cipher.
	 */
	@Test
	public void knownProductRunsTheFlowAndACancelCompletesWithCodeThree() {
		billing.requestPurchase(product);

		awaitEngine(CALL + "nativeRequestPurchaseCompleted(3, \"" + product + "\")", false);
		assertTrue(billingCalls().toString(), billingCalls().contains(CALL + "nativeSetObfuscatedAccountID(\""
				+ activity.getCipher().hashMD5(activity.play.getAccountID().getBytes()) + "\")"));
	}

	/**
	 * mProductDetails is keyed by product id, so the first configured id must map to details whose
	 * getSku is that same id.
	 */
	@Test
	public void productRefreshHandsTheEngineOneDetailsItemPerProductId() {
		billing.refreshInAppProductsList();

		awaitEngine(CALL + "nativeProductDetails(SkuDetails[" + activity.getInAppProductsList().length + "])", false);
		assertEquals(product, billing.mProductDetails.get(product).getSku());
	}

	/**
	 * The Purchase arguments are product, token, state, acknowledged flag, purchase time and order
	 * id. A refresh that finds a purchased but unacknowledged item hands it to the engine for
	 * acknowledgement rather than acknowledging it itself.
	 */
	@Test
	public void unacknowledgedPurchaseGoesToTheEngineAndItsAcknowledgementCompletesWithZero() throws Exception {
		BillingClientCore.addTestPurchase(new Purchase(product, "token-ack", Purchase.PurchaseState.PURCHASED, false, 1000L, "order-ack"));

		billing.refreshInAppPurchases();
		awaitEngine(CALL + "nativeAcknowledgePurchase(FeralBillingClientAPI$Purchase)", false);

		// The permission is granted so that the completion notification read below can be posted.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// acknowledgePurchase is private, so it is reached by reflection with the same product id
		// and token the engine's acknowledgement would pass.
		Method acknowledge = FeralGoogleBillingServices.class.getDeclaredMethod("acknowledgePurchase", String.class, String.class);
		acknowledge.setAccessible(true);
		acknowledge.invoke(billing, product, "token-ack");
		// Acknowledging completes the request with code 0. It processes the one purchase again
		// with its last flag now true, and it empties the map of tokens waiting for
		// acknowledgement.
		awaitEngine(CALL + "nativeRequestPurchaseCompleted(0, \"" + product + "\")", false);
		assertTrue(billingCalls().toString(), billingCalls().contains(CALL + "nativeProcessPurchaseItems(true, Purchase[1], false)"));
		assertTrue(billing.mPendingAcknowledgedList.isEmpty());
		// The notification title is the completion string, and its body is the body string with
		// "{name}" replaced by the product id.
		Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals(activity.getString(R.string.PURCHASE_COMPLETED), shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(activity.getString(R.string.PURCHASE_COMPLETED_BODY).replace("{name}", product), shown.extras.getString(Notification.EXTRA_TEXT));
	}

	/**
	 * A flow that returns a purchased, unacknowledged item takes the same engine acknowledgement
	 * path. Its token waits in mPendingAcknowledgedList, and the current purchase request closes
	 * without waiting for the engine's answer.
	 */
	@Test
	public void boughtProductGoesToTheEngineForAcknowledgementAndFreesTheQueue() {
		BillingClientCore.armFlowPurchase(new Purchase(product, "token-bought", Purchase.PurchaseState.PURCHASED, false, 1000L, "order-bought"));

		billing.requestPurchase(product);

		awaitEngine(CALL + "nativeAcknowledgePurchase(FeralBillingClientAPI$Purchase)", false);
		assertTrue(billing.mPendingAcknowledgedList.containsKey("token-bought"));
		await(() -> billing.mCurrentPurchaseRequest == null, "the purchase request was never closed", false);
	}

	/**
	 * Reporting a failed acknowledgement for a waiting token completes with code 9 and drops that
	 * token from the pending map.
	 */
	@Test
	public void acknowledgeFailedCompletesWithNine() {
		BillingClientCore.addTestPurchase(new Purchase(product, "token-nak", Purchase.PurchaseState.PURCHASED, false, 1000L, "order-nak"));
		billing.refreshInAppPurchases();
		awaitEngine(CALL + "nativeAcknowledgePurchase(FeralBillingClientAPI$Purchase)", false);

		billing.acknowledgePurchaseFailed(product, "token-nak");

		awaitEngine(CALL + "nativeRequestPurchaseCompleted(9, \"" + product + "\")", false);
		assertFalse(billing.mPendingAcknowledgedList.containsKey("token-nak"));
	}

	/**
	 * Both outcomes use nativeConsumePurchaseCompleted: an owned token reports the product, the
	 * token and true, while an unknown token reports null for the token and false.
	 */
	@Test
	public void consumeSucceedsForAnOwnedPurchaseAndFailsForAMissingOne() {
		ownAcknowledged("token-owned", 1000L);

		billing.consumePurchase(product, "token-owned");
		awaitEngine(CALL + "nativeConsumePurchaseCompleted(\"" + product + "\", \"token-owned\", true)", false);

		billing.consumePurchase(product, "token-missing");
		awaitEngine(CALL + "nativeConsumePurchaseCompleted(\"" + product + "\", null, false)", false);
	}

	/**
	 * getPurchaseTime returns the time stored with the owned purchase, 1234567 here, and -1 for a
	 * product with no recorded purchase.
	 */
	@Test
	public void purchaseTimeIsThatOfTheOwnedProductOrMinusOne() {
		ownAcknowledged("token-time", 1234567L);

		assertEquals(1234567L, billing.getPurchaseTime(product));
		assertEquals(-1L, billing.getPurchaseTime("no.such.product"));
	}

	/**
	 * A pending purchase is watched by mCurrentPurchaseTimer. Wiping the store makes the token
	 * vanish, so the timer closes the request with code 10 and clears both the timer and the
	 * request.
	 */
	@Test
	public void pendingPurchaseTheStoreDropsIsClosedByItsTimerWithTen() {
		startPendingPurchase("token-dropped");

		BillingClientCore.resetTestState();

		awaitEngine(CALL + "nativeRequestPurchaseCompleted(10, \"" + product + "\")", false);
		await(() -> billing.mCurrentPurchaseTimer == null && billing.mCurrentPurchaseRequest == null, "the pending purchase was never closed", false);
	}

	/**
	 * Closing the pending dialog reports code 6 at once, but the token stays watched in the
	 * background list. Once the store holds it as purchased and unacknowledged, the service finds
	 * it without any refresh call, sends it for acknowledgement and empties
	 * mBgPendingPurchasesList.
	 */
	@Test
	public void closedPendingPurchaseReportsSixAndIsAcknowledgedOnceTheStoreCompletesIt() {
		startPendingPurchase("token-later");

		// As the pending dialog's cancel does.
		billing.onPendingPurchasesClose("token-later");
		awaitEngine(CALL + "nativeRequestPurchaseCompleted(6, \"" + product + "\")", false);

		BillingClientCore.resetTestState();
		BillingClientCore.addTestPurchase(new Purchase(product, "token-later", Purchase.PurchaseState.PURCHASED, false, 1000L, "order-later"));
		awaitEngine(CALL + "nativeAcknowledgePurchase(FeralBillingClientAPI$Purchase)", false);
		assertTrue(billing.mBgPendingPurchasesList.isEmpty());
	}

	/**
	 * A fresh service told to wait for the engine still fetches product details when asked for
	 * purchases, but processing the owned purchase stays queued until notifyNativeIsLoaded. The
	 * purchase is already acknowledged, so the only call expected is the processing with its last
	 * flag true.
	 */
	@Test
	public void purchaseRefreshWaitsUntilTheEngineHasLoaded() {
		FeralGoogleBillingServices services = new FeralGoogleBillingServices(activity, activity.play);
		services.waitNativeLoaded();
		BillingClientCore.addTestPurchase(new Purchase(product, "token-loaded", Purchase.PurchaseState.PURCHASED, true, 1000L, "order-loaded"));

		services.refreshInAppPurchases();
		awaitEngine(CALL + "nativeProductDetails(SkuDetails[1])", false);
		await(() -> waitsForTheEngine(services), "the queue never waited for the engine", false);
		// This is checked only after the queue is seen waiting, so a processing call made before
		// the wait would still be caught.
		assertFalse(billingCalls().toString(), billingCalls().contains(CALL + "nativeProcessPurchaseItems(true, Purchase[1], true)"));

		services.notifyNativeIsLoaded();
		awaitEngine(CALL + "nativeProcessPurchaseItems(true, Purchase[1], true)", false);
	}

	/**
	 * The read lock is held because billing threads change mPendingRequests. Emptiness is checked
	 * first because firstKey throws on an empty sorted map. The result is true only when the first
	 * key is 150 and the first entry under it is marked pending.
	 */
	private static boolean waitsForTheEngine(FeralGoogleBillingServices services) {
		services.mTasksMutex.readLock().lock();
		try {
			return !services.mPendingRequests.isEmpty() && services.mPendingRequests.firstKey() == 150
					&& services.mPendingRequests.get(150).getFirst().pending;
		} finally {
			services.mTasksMutex.readLock().unlock();
		}
	}

	/**
	 * A product refresh queued while signed out waits for sign-in. Running the main looper lets
	 * sign-in finish and hand over an account id. After that, the account-id hash and the details
	 * reach the engine and the queue empties.
	 */
	@Test
	public void queueWaitsForSignInThenRuns() {
		FeralGooglePlayServices play = new FeralGooglePlayServices(activity, false);
		FeralGoogleBillingServices services = queueWhileSignedOut(play);

		// Sign-in finishes on the main thread and hands the queue an account id.
		awaitEngine(CALL + "nativeProductDetails(SkuDetails[1])", true);
		assertTrue(billingCalls().toString(), billingCalls().contains(CALL + "nativeSetObfuscatedAccountID(\""
				+ activity.getCipher().hashMD5(play.getAccountID().getBytes()) + "\")"));
		await(() -> services.mPendingRequests.isEmpty(), "the queue was never emptied", false);
	}

	/**
	 * Going offline releases the waiting refresh without sign-in. Only the details call is logged,
	 * with no account-id call, and the account id stays null.
	 */
	@Test
	public void queueRunsWithoutSignInWhenPlayServicesGoOffline() {
		FeralGooglePlayServices play = new FeralGooglePlayServices(activity, false);
		FeralGoogleBillingServices services = queueWhileSignedOut(play);

		services.setPlayServicesOffline(true);

		awaitEngine(CALL + "nativeProductDetails(SkuDetails[1])", false);
		assertEquals(Collections.singletonList(CALL + "nativeProductDetails(SkuDetails[1])"), billingCalls());
		assertEquals(null, play.getAccountID());
	}

	/** A new service on signed-out Play services, online, with a product refresh that must wait. */
	private FeralGoogleBillingServices queueWhileSignedOut(FeralGooglePlayServices play) {
		FeralGoogleBillingServices services = new FeralGoogleBillingServices(activity, play);
		play.mBillingServices = services;
		services.setPlayServicesOffline(false);

		services.refreshInAppProductsList();

		await(() -> services.mIsWaitingPlayServices && play.mPlayState.signingIn, "the queue never asked for sign-in", false);
		assertEquals(Collections.emptyList(), billingCalls());
		assertTrue(services.mPendingRequests.containsKey(100));
		return services;
	}

	/** A purchase flow the store answers with a purchase still pending payment. */
	private void startPendingPurchase(String token) {
		// Because the flow returns a PENDING purchase, the service starts a timer instead of
		// completing, so no "Completed" call may be logged yet.
		BillingClientCore.armFlowPurchase(new Purchase(product, token, Purchase.PurchaseState.PENDING, false, 1000L, "order-" + token));
		billing.requestPurchase(product);
		await(() -> billing.mCurrentPurchaseTimer != null, "the pending purchase was never watched", false);
		assertEquals(Collections.emptyList(), billingCalls().stream().filter(c -> c.contains("Completed")).collect(Collectors.toList()));
	}

	/** An acknowledged purchase of the product the store holds and a refresh has recorded. */
	private void ownAcknowledged(String token, long time) {
		// The purchase is already acknowledged, so the refresh only processes it and never asks
		// the engine to acknowledge it.
		BillingClientCore.addTestPurchase(new Purchase(product, token, Purchase.PurchaseState.PURCHASED, true, time, "order-" + token));
		billing.refreshInAppPurchases();
		awaitEngine(CALL + "nativeProcessPurchaseItems(true, Purchase[1], true)", false);
	}

	/**
	 * Calls are returned in log order with duplicates kept, because tests compare whole lists.
	 */
	private static List<String> billingCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
			if (item.msg.startsWith(CALL)) {
				calls.add(item.msg);
			}
		}
		return calls;
	}

	/** Waits for the engine call; the main looper is run only when sign-in may take part. */
	private static void awaitEngine(String call, boolean runMainLooper) {
		// The match is on the whole call string, arguments included.
		await(() -> billingCalls().contains(call), "no " + call, runMainLooper);
	}

	/**
	 * Polls every 20 ms for up to 30 s and fails with the calls seen so far. Idling runs work
	 * posted to Robolectric's main looper, without which sign-in never finishes. Billing's own
	 * threads progress either way, so most waits skip the idle. An interrupt becomes a test
	 * failure.
	 */
	private static void await(BooleanSupplier done, String failure, boolean runMainLooper) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail(failure + " in " + billingCalls());
			}
			if (runMainLooper) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
