/*
 * onCreate wires up the detectors, services and the licence check, and nearly everything that must
 * wait for the game to start goes through runOrQueue. Three fields decide whether the queue opens:
 * the licence callback's initFailed, driveSyncPending, and startupDone. drainStartupQueue sets
 * startupDone once, under nativeLock, before replaying queued actions in order. Engine entries
 * mostly post small action objects to the UI thread. Sign-in then leads through
 * onGooglePlayConnection, requestDriveAccess, notifyDriveAccessGranted and startDriveSync in turn.
 */
package com.belrebex.framework;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.WindowInfoTracker;

import com.belrebex.framework.firebase.FeralCloudMessagingService;
import com.belrebex.framework.fragments.DialogCallback;
import com.belrebex.framework.fragments.DialogRegistry;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.MouseOverlayDialog;
import com.belrebex.framework.fragments.TextInputDialogFragment;
import com.belrebex.framework.fragments.UploadCompletionListener;
import com.belrebex.framework.fragments.UploadContinuation;
import com.belrebex.framework.sdl.FeralSDLActivity;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.vending.licensing.ILicensingService;
import com.google.android.vending.licensing.NullDeviceLimiter;
import com.microsoft.playfab.party.AudioDeviceChangeMonitoringService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The game's activity: builds and registers every manager and watcher, checks the licence, and
 * holds the start-up queue, which opens only after the licence check allowed the game and any
 * start-up drive sync has finished. The engine reaches it through the @Keep entries and is told
 * back through the native methods.
 */
public abstract class FeralGameActivity extends FeralSDLActivity implements DialogCallback {
	/**
	 * Guards startupDone and startupQueue. ActivityDialogTask also holds it while it looks up and
	 * dismisses a timed dialog.
	 */
	public static final Object nativeLock = new Object();
	// Not constants, so reading one initialises the class.
	public static final byte[] lookupBytes = new byte[0], dataBytes = new byte[0];
	/**
	 * Chooses in onCreate between the asset pack handler and a data-file check, so it must be set
	 * before onCreate runs.
	 */
	public static boolean playCoreEnabled;
	/**
	 * onDialogResult treats any result carrying this id as a cancel of the start-up sync.
	 */
	static final int SYNC_DIALOG_ID = -1;
	/**
	 * Null until startupState stores the bound service; a check asked for before then sends
	 * nothing.
	 */
	static ILicensingService licensingService;

	public FeralOverlay overlay;
	public DialogRegistry progressDialog;
	public MouseOverlayDialog mouseOverlay;
	public Bitmap cursorBitmap;
	public FeralInputDeviceDetector inputDeviceDetector;
	public FeralAudioDeviceDetector audioDeviceDetector;
	public WebView offscreenWebView;
	public BackupSyncManager cloudSync;
	/**
	 * True while a start-up sync keeps the queue closed. setCloudEnabled sets it and
	 * finishDriveSync clears it.
	 */
	public boolean driveSyncPending;
	public Intent powerSaveIntent;
	public boolean powerSaving;
	public FeralGooglePlayServices play;
	public FeralGoogleBillingServices billing;
	public FeralAssetPacksHandler assetPacks;
	public FeralCloudDrive cloudDrive;
	public LicenseCallback licenseCallback;
	LicenseChecker licenseChecker;
	TextInputDialogFragment textInput;
	NotificationPermissionCallback permissionCallback;
	UploadCompletionListener alerts;
	FeralThermalStateHandler thermalHandler;
	PowerSaveReceiver powerSaveReceiver;
	NetworkStateCallback networkCallback;
	final ActiveStateConsumer foldConsumer = new ActiveStateConsumer();
	WindowInfoTrackerCallbackAdapter windowTracker;
	/**
	 * Actions that arrived before start-up finished, replayed in arrival order by
	 * drainStartupQueue.
	 */
	final ArrayList<DelayedRunnable> startupQueue = new ArrayList<>();
	/**
	 * In the code shown, startupDone only ever turns true. driveAccessRequested and
	 * driveSyncStarted make their steps run at most once per activity.
	 */
	boolean startupDone, cloudEnabled, driveAccessRequested, driveSyncStarted;
	/**
	 * Null until sign-in answers, so setCloudEnabled can tell "not yet known" apart from signed
	 * out.
	 */
	Boolean signedIn;
	/**
	 * A main-thread handler; dispatch uses it for actions that must wait their turn instead of
	 * running at once.
	 */
	final Handler ui = new Handler(Looper.getMainLooper());

	public abstract String[] getLocaleTags(Context context);

	/** The Base64 X.509 public key of the game's licence. */
	public abstract String getGameKey();

	public void onOverlayCreated() {
	}

	public UploadCompletionListener getAlertFragment() {
		return alerts;
	}

	/** Type 1 shows each enabled alert, in the given theme, once the start-up queue opens. */
	public void showDialogByType(int type, int theme) {
		if (type != 1) {
			return;
		}
		// The loop runs when the queue opens, so it sees whichever alerts are enabled at that
		// moment.
		runOrQueue(true, () -> {
			for (UploadContinuation alert : alerts.continuations) {
				if (alert.enabled) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this, theme).setMessage(alert.messageId).setPositiveButton(R.string.ok, null);
					if (alert.titleId != 0) {
						builder.setTitle(alert.titleId);
					}
					if (alert.iconId != 0) {
						builder.setIcon(alert.iconId);
					}
					builder.show();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failed engine version check leaves no instance: nothing can run.
		if (instance != this) {
			finish();
			return;
		}
		alerts = new UploadCompletionListener();
		overlay = new FeralOverlay(this);
		onOverlayCreated();
		// The cursor's placeholder image, until the engine hands in its own.
		cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursor);
		offscreenWebView = new WebView(this);
		offscreenWebView.getSettings().setJavaScriptEnabled(true);
		// The channel must exist before sendNotification posts on "push"; creating it again with
		// the same id makes no new channel.
		getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("push", getString(R.string.notification_channel_push), NotificationManager.IMPORTANCE_DEFAULT));

		FeralVibration vibration = new FeralVibration(this);
		inputDeviceDetector = new FeralInputDeviceDetector(this);
		inputDeviceDetector.vibration = vibration;
		inputDeviceDetector.mouseListener = this;
		inputDeviceDetector.keyboardListener = this;
		audioDeviceDetector = new FeralAudioDeviceDetector(this, this);
		getSystemService(AudioManager.class).registerAudioDeviceCallback(audioDeviceDetector, null);
		new FeralDisplayCutoutWatcher(this);
		thermalHandler = new FeralThermalStateHandler();
		getSystemService(PowerManager.class).addThermalStatusListener(thermalHandler);
		powerSaveReceiver = new PowerSaveReceiver(this);
		// registerReceiver returns a sticky intent for the filter, or null, and onReceive runs
		// once right away with that result, whichever it is.
		powerSaveReceiver.onReceive(this, registerReceiver(powerSaveReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)));
		networkCallback = new NetworkStateCallback();
		getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
		AudioDeviceChangeMonitoringService.setContext(getApplicationContext());

		play = new FeralGooglePlayServices(this, false);
		play.mCurrentActivity = this;
		// play and billing refer to each other, so both links are set before anything else uses
		// them.
		billing = new FeralGoogleBillingServices(this, play);
		play.mBillingServices = billing;
		// Signing in: purchases wait for the account id until sign-in answers.
		billing.setPlayServicesOffline(false);
		billing.waitNativeLoaded();
		if (playCoreEnabled) {
			assetPacks = new FeralAssetPacksHandler(this, Arrays.asList(getResources().getStringArray(R.array.asset_packs)));
		} else {
			new TaskExecutor(null).execute(() -> play.checkDataFilesPresent());
		}
		cloudDrive = new FeralCloudDrive(this);
		play.mPlayState.signIn();

		licenseCallback = new LicenseCallback();
		licenseCallback.transport = this;
		try {
			checkLicence(new LicenseChecker(this, new LicensePolicy(), getGameKey()));
		} catch (IllegalArgumentException e) {
			// No usable key: reported as an application error, the licence-error dialog.
			licenseCallback.applicationError(5);
		}
		// Messaging setup is queued, so it waits for the licence and for any start-up sync.
		runOrQueue(true, () -> FeralCloudMessagingService.initialise(this));
	}

	/** Queues one check on the checker and binds it to Google Play's licensing service. */
	void checkLicence(LicenseChecker checker) {
		licenseChecker = checker;
		// The check is queued before bindService, so it is in place however soon the binding
		// answers.
		synchronized (checker) {
			checker.mPendingChecks.offer(new LicenseResponseHandler(checker.mPolicy, new NullDeviceLimiter(), licenseCallback, LicenseChecker.RANDOM.nextInt(), checker.mPackageName, checker.mVersionCode));
		}
		if (!bindService(new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending"), checker, BIND_AUTO_CREATE)) {
			// bindService returns false when the service cannot be found or bound; the callback
			// then gets a retry verdict rather than a refusal.
			licenseCallback.dontAllow(LicensePolicy.RETRY);
		}
	}

	/**
	 * The licence check's steps: 31507 stores the licensing service bound, a result listener (key =
	 * its nonce) asks that service for a check, 3 (Accept on a refusal dialog) ends the activity.
	 * Anything else (4874: a result or timeout arriving) needs nothing here.
	 */
	public static void startupState(long key, Object arg) {
		if (arg instanceof LicenseResultListener) {
			LicenseResultListener listener = (LicenseResultListener) arg;
			try {
				// Without a service the check's timeout reports a retry.
				if (licensingService != null) {
					licensingService.checkLicense(key, listener.mValidator.mPackageName, listener);
				}
			} catch (RemoteException e) {
			}
		} else if (key == 31507L) {
			licensingService = ILicensingService.Stub.asInterface((IBinder) arg);
		} else if (key == 3L) {
			instance.finish();
		}
	}

	/**
	 * The queue is examined under nativeLock, but once start-up is done the action is dispatched
	 * after the lock is released, so on this path the action never runs while holding nativeLock.
	 */
	public void runOrQueue(boolean immediate, Runnable action) {
		synchronized (nativeLock) {
			if (!startupDone) {
				startupQueue.add(new DelayedRunnable(immediate, action));
				return;
			}
		}
		dispatch(immediate, action);
	}

	/** Opens the start-up queue once the licence allowed the game and no drive sync is pending. */
	public void drainStartupQueue() {
		synchronized (nativeLock) {
			// The queue opens only when initFailed is true. A pending drive sync, a queue that is
			// already open, or a finishing activity leave it as it is, and a later call can open
			// it.
			if (!licenseCallback.initFailed || driveSyncPending || startupDone || isFinishing()) {
				return;
			}
			// Set before the replay, because a replayed action that runs inline and calls
			// runOrQueue re-enters nativeLock on this thread. It must then dispatch directly
			// rather than add to the list being iterated.
			startupDone = true;
			for (DelayedRunnable queued : startupQueue) {
				dispatch(queued.immediate, queued.action);
			}
			// Cleared so each action is held only once; from now on startupDone keeps new actions
			// out of the list.
			startupQueue.clear();
		}
	}

	/**
	 * With immediate set, runOnUiThread runs the action at once when already on the UI thread.
	 * Otherwise it is always posted to the end of the main queue.
	 */
	void dispatch(boolean immediate, Runnable action) {
		if (immediate) {
			runOnUiThread(action);
		} else {
			ui.post(action);
		}
	}

	public void finishDriveSync() {
		// Lifts the sync's hold and tries to open the queue; the licence condition still applies.
		driveSyncPending = false;
		drainStartupQueue();
	}

	/**
	 * The same update as updateProgressDialog, always for the start-up sync's dialog id.
	 */
	public void showProgressDialog(float progress, String title, String message, String caption, String cancelLabel, int color) {
		runOnUiThread(new DialogUpdateAction(this, SYNC_DIALOG_ID, progress, title, message, caption, cancelLabel, color));
	}

	@Override
	public boolean onDialogResult(FeralCommonDialog dialog, int id, int which, Object[] state) {
		if (id == SYNC_DIALOG_ID) {
			// Cancelling the start-up sync lets the game start without it.
			cloudSync.destroyed = true;
			finishDriveSync();
		} else {
			// The result of every other dialog reaches native code with its id, button and state.
			nativeDialogResult(id, which, state);
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		windowTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));
		// With Runnable::run as the executor, each layout update runs on whichever thread delivers
		// it.
		windowTracker.addWindowLayoutInfoListener(this, Runnable::run, foldConsumer);
	}

	@Override
	public void onStop() {
		windowTracker.removeWindowLayoutInfoListener(foldConsumer);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// started is set before the action is posted, so the action, which runs later on the main
		// thread, finds it already set.
		inputDeviceDetector.started = true;
		ui.post(new DeferredActionRunnable(inputDeviceDetector, 1));
	}

	@Override
	public void onPause() {
		inputDeviceDetector.started = false;
		inputDeviceDetector.inputManager.unregisterInputDeviceListener(inputDeviceDetector);
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1002: the Drive consent screen has answered.
		if (requestCode == 1002) {
			try {
				play.mPlayState.handleAuthorization(Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data));
			} catch (ApiException e) {
				// A failed result still reaches handleAuthorization, as null.
				play.mPlayState.handleAuthorization(null);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (permissionCallback != null) {
			// The field is cleared before the callback runs, so a callback that asks again can
			// store its replacement.
			NotificationPermissionCallback callback = permissionCallback;
			permissionCallback = null;
			callback.run();
		}
	}

	@Override
	public void onDestroy() {
		// A failed engine version check in onCreate set up nothing to release.
		if (billing == null) {
			super.onDestroy();
			return;
		}
		getSystemService(AudioManager.class).unregisterAudioDeviceCallback(audioDeviceDetector);
		getSystemService(PowerManager.class).removeThermalStatusListener(thermalHandler);
		unregisterReceiver(powerSaveReceiver);
		getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
		billing.disconnect();
		if (assetPacks != null) {
			AssetPackManagerFactory.getInstance(this).unregisterListener(assetPacks);
		}
		if (licenseChecker != null) {
			try {
				// unbindService throws IllegalArgumentException when the checker was never bound,
				// which is the case when bindService returned false.
				unbindService(licenseChecker);
			} catch (IllegalArgumentException e) {
			}
			// quitSafely lets messages that are already due run first, then ends the checker's
			// looper.
			licenseChecker.handler.getLooper().quitSafely();
		}
		offscreenWebView.destroy();
		if (cloudSync != null) {
			// ActivityActionTask checks this flag and will not start the sync's first step
			// afterwards.
			cloudSync.destroyed = true;
		}
		super.onDestroy();
	}

	/** Asks for the callback's permission when ask is set and it is not granted; runs it once answered. */
	public void requestPermissionsChecked(boolean ask, NotificationPermissionCallback callback) {
		// With ask false, the callback runs without any permission check.
		if (!ask || checkSelfPermission(callback.request.permission) == PackageManager.PERMISSION_GRANTED) {
			callback.run();
			return;
		}
		// Only one callback is held at a time; a second request before the answer replaces the
		// first.
		permissionCallback = callback;
		requestPermissions(new String[]{callback.request.permission}, callback.request.requestCode);
	}

	/** Shows a notification on the "push" channel; without the notification permission, nothing. */
	public void sendNotification(String title, String body, int id) {
		if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		getSystemService(NotificationManager.class).notify(id, new Notification.Builder(this, "push").setSmallIcon(R.mipmap.ic_notification).setContentTitle(title).setContentText(body).setAutoCancel(true).build());
	}

	/** Starts the game afresh in a new task and ends this process. */
	public void restartApp() {
		// NEW_TASK together with CLEAR_TASK starts the activity in a task emptied of everything
		// else. killProcess then ends this process, so static state such as licensingService does
		// not carry over.
		startActivity(new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		finishAffinity();
		Process.killProcess(Process.myPid());
	}

	public static final class Cipher {
		/** The MD5 digest of data as 32 lowercase hex digits. */
		public String hashMD5(byte[] data) {
			try {
				// BigInteger with signum 1 reads the digest as positive, and %032x pads with
				// leading zeros, so a digest that starts with a zero byte still gives 32 digits.
				return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
			} catch (NoSuchAlgorithmException e) {
				// Every Java platform must provide MD5, so this branch is not expected to run.
				throw new IllegalStateException(e);
			}
		}
	}

	public Cipher getCipher() {
		return new Cipher();
	}

	@Keep
	public FeralGooglePlayServices getGooglePlay() {
		return play;
	}

	public boolean isCloudEnabled() {
		return cloudEnabled;
	}

	/** No FeralNet server: sign-in asks for no server-side access. */
	public String getFeralNetServerClientID() {
		return null;
	}

	public String[] getInAppProductsList() {
		return getResources().getStringArray(R.array.in_app_products);
	}

	public String getNativeString(int resId) {
		return getString(resId);
	}

	/** Connected: the start-up drive sync first asks for Drive access; not connected: it runs without. */
	public void onGooglePlayConnection(String playerName, boolean connected) {
		// The engine is told first. signedIn is then recorded, and setCloudEnabled reads it to
		// decide whether to ask for Drive access itself.
		nativeGooglePlayConnection(playerName, connected);
		signedIn = connected;
		if (!connected) {
			// Without sign-in, waiting purchases go on without an account id.
			billing.setPlayServicesOffline(true);
		}
		requestDriveAccess(connected);
	}

	void requestDriveAccess(boolean connected) {
		// Both onGooglePlayConnection and setCloudEnabled call this; the flag makes it act once,
		// and it does nothing while there is no sync manager and the cloud is off.
		if ((cloudSync == null && !cloudEnabled) || driveAccessRequested) {
			return;
		}
		driveAccessRequested = true;
		if (connected) {
			new PlayGamesSignInStep(play.mPlayState, 0).then(null);
		} else {
			// When signed out, the sync starts with showProgress false.
			startDriveSync(false);
		}
	}

	public void notifyDriveAccessGranted() {
		nativeDriveAccessGranted();
		// Progress is shown only when play reports the Drive scope.
		startDriveSync(play.hasDriveScope());
	}

	void startDriveSync(boolean showProgress) {
		// Runs at most once, and only after setCloudEnabled has made a sync manager.
		if (cloudSync != null && !driveSyncStarted) {
			driveSyncStarted = true;
			runOnUiThread(new DeferredAction(this, 1, showProgress));
		}
	}

	public void onMouseDisconnected() {
		if (mouseOverlay != null) {
			mouseOverlay.dismiss();
			mouseOverlay = null;
		}
		nativeMouseDisconnected();
	}

	public void completeTextInputAndHideOverlay(boolean accepted) {
		// When input is declined, native code gets null instead of the typed text.
		nativeTextInputResult(accepted ? textInput.getText() : null);
		overlay.animateOpen(false);
		// textInput must have been set by showTextInput; it is cleared once used.
		textInput = null;
	}

	// Entries the engine calls.

	@Keep
	public void showDialog(float delay, int id, String title, String message, String caption, String[] labels, int[] ids, FeralCommonDialog.Component[] components) {
		// runOnUiThread runs the action at once when already on the UI thread and queues it
		// otherwise, as for most entries below.
		runOnUiThread(new ShowDialogAction(this, delay, id, title, message, caption, labels, ids, components));
	}

	@Keep
	public void dismissDialog(int id, boolean notify, int which) {
		runOnUiThread(new DialogDismissAction(this, id, notify, which));
	}

	@Keep
	public void closeDialog(int id, int which, boolean accept) {
		// Unlike dismissDialog, this runs the action on the caller's own thread.
		new DialogDismissAction(this, id, which, accept).run();
	}

	@Keep
	public void updateProgressDialog(int id, float progress, String title, String message, String caption, String cancelLabel, int color) {
		runOnUiThread(new DialogUpdateAction(this, id, progress, title, message, caption, cancelLabel, color));
	}

	@Keep
	public void setDialogItemState(int id, int index, int value, boolean enabled) {
		runOnUiThread(new DialogUpdateTask(id, index, value, enabled));
	}

	@Keep
	public void setDialogText(int id, String title, String message, String caption) {
		runOnUiThread(new DialogLicenseAction(id, title, message, caption));
	}

	@Keep
	public void moveCursor(float x, float y) {
		runOnUiThread(new MouseOverlayAction(this, x, y));
	}

	@Keep
	public void setCursorImage(Bitmap bitmap) {
		// Only stored; this call redraws nothing.
		cursorBitmap = bitmap;
	}

	@Keep
	public void loadWebUrl(String url) {
		runOnUiThread(new WebViewAction(this, url, 0));
	}

	@Keep
	public void postWebMessage(String message) {
		runOnUiThread(new WebViewAction(this, message, 1));
	}

	@Keep
	public void showOverlay(boolean show) {
		runOnUiThread(new DeferredAction(overlay, 2, show));
	}

	@Keep
	public void showTextInput(String text, int inputType, int maxLength, boolean filterByLocale) {
		runOnUiThread(() -> {
			TextInputDialogFragment input = new TextInputDialogFragment(0);
			input.gameActivity = this;
			input.setInputType(inputType);
			input.setMaxLength(maxLength);
			input.setFilterByLocale(filterByLocale);
			// The tags from getLocaleTags are joined with commas, the form forLanguageTags reads.
			input.setHintLocales(LocaleList.forLanguageTags(String.join(",", getLocaleTags(this))));
			input.setText(text, this);
			// Kept so completeTextInputAndHideOverlay can read the text later.
			textInput = input;
			input.show(getFragmentManager(), "TextInput");
		});
	}

	@Keep
	public void setCloudEnabled(boolean enabled) {
		cloudEnabled = enabled;
		// Turned on before the game has started, the cloud holds the start-up for the backup check.
		if (enabled && cloudSync == null && !startupDone) {
			cloudSync = new BackupSyncManager(this, this);
			driveSyncPending = true;
		}
		// Drive access is asked for once sign-in has answered.
		if (enabled && signedIn != null) {
			// If sign-in has not answered yet, onGooglePlayConnection asks instead.
			requestDriveAccess(signedIn);
		}
	}

	@Keep
	public FeralGoogleBillingServices getBilling() {
		return billing;
	}

	@Keep
	public FeralAssetPacksHandler getAssetPacks() {
		return assetPacks;
	}

	@Keep
	public FeralInputDeviceDetector getInputDeviceDetector() {
		return inputDeviceDetector;
	}

	@Keep
	public FeralAudioDeviceDetector getAudioDeviceDetector() {
		return audioDeviceDetector;
	}

	@Keep
	public FeralCloudDrive getCloudDrive() {
		return cloudDrive;
	}

	// What the engine is told.

	public static native void completeDialog(int id);

	public static native void notifyNetworkChanged(boolean connected);

	public static native void notifyFoldState(boolean hasFold, boolean changed);

	public native void notifyExternalAudio(boolean outputPresent, boolean outputRecorded, boolean hasInput);

	public native void setAudioFocus(boolean focused);

	public native int findMachineType();

	public native void onMouseConnected();

	native void nativeMouseDisconnected();

	public native void onKeyboardConnected();

	public native void onKeyboardDisconnected();

	native void nativeGooglePlayConnection(String playerName, boolean connected);

	native void nativeDriveAccessGranted();

	/**
	 * Carries the id, button and state of every closed dialog except the start-up sync's.
	 */
	native void nativeDialogResult(int id, int which, Object[] state);

	/**
	 * text is null when input was declined.
	 */
	native void nativeTextInputResult(String text);
}
