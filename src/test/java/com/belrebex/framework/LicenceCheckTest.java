/*
 * Tests the licence check's start-up gating, the dialogs it shows and what each dialog button
 * does, under Robolectric with a paused main looper. The helpers start a game, build a
 * LicenseChecker with a newly made RSA key, run work posted to the main and checker loopers, and
 * press buttons through the real dialog views.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.belrebex.gridlegends_android.MainActivity;

import host.RefusingLicensingService;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Running the main looper once lets start-up posts, such as the first dialog, happen
		// before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** A checker the test builds with a public key of its own, made now; it signs nothing. */
	static LicenseChecker checkerWithFreshKey(FeralGameActivity activity) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// The key is the Base64 of the X.509-encoded public key. The private half is never kept,
		// so no response can be signed for it.
		String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
		return new LicenseChecker(activity, new LicensePolicy(), key);
	}

	/**
	 * Main, checker, then main again: main-thread work may post to the checker's looper, whose
	 * result posts back, so a round trip needs one pass each way.
	 */
	static void idle(LicenseChecker checker) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(checker.handler.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutAllowNothingOpensTheStartupQueue() {
		MainActivity activity = start();
		boolean[] ran = {false};
		// Queued start-up work runs only once the licence allows it. Here the DeferredAction and
		// the end of drive sync both drain the queue, yet the work stays unrun with no allow.
		activity.runOrQueue(true, () -> ran[0] = true);
		// The start-up drive sync's end drains the queue too, with no licence answer yet.
		new DeferredAction(activity, 1, false).run();
		activity.finishDriveSync();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ran[0]);
	}

	@Test
	public void refusingServerShowsLicenceIllegalAndBuyOpensTheStore() throws Exception {
		FeralGameActivity activity = start();
		Intent bind = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
		// Binding to the licensing service reaches RefusingLicensingService, whose refusal brings
		// up the illegal-licence dialog with an empty list of checks in progress.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "LicensingService"), new RefusingLicensingService());
		LicenseChecker checker = checkerWithFreshKey(activity);
		activity.checkLicence(checker);
		idle(checker);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.licenseIllegal), shadowOf(dialog).getMessage().toString());
		assertTrue(checker.mChecksInProgress.isEmpty());
		assertEquals(activity.getString(R.string.buy), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals(activity.getString(R.string.accept), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

		// Buy opens the store's details page for this package through a market URI and finishes
		// the activity.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unansweredCheckReportsRetryAfterTenSeconds() throws Exception {
		FeralGameActivity activity = start();
		AlertDialog startDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is registered for the bind: the service never answers.
		LicenseChecker checker = checkerWithFreshKey(activity);
		activity.checkLicence(checker);
		// Looper time is advanced, not waited: after 9 s the start dialog is still the latest, and
		// one more second brings the error dialog, so the timeout falls between 9 s and 10 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		idle(checker);
		assertSame(startDialog, ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idle(checker);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(startDialog, retry);
		assertEquals(activity.getString(R.string.licenseError), shadowOf(retry).getMessage().toString());
	}

	@Test
	public void licenceErrorButtons() {
		// Restart: the game again in a new task, and this process ends.
		MainActivity activity = start();
		// The start-up dialog is the licence error dialog. Its positive button starts MainActivity
		// in a new cleared task, finishes this one and kills the process.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Exit and Accept end the game.
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
			activity = start();
			click(ShadowAlertDialog.getLatestAlertDialog(), button);
			assertTrue(activity.isFinishing());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}
}
