/*
 * Starts the main activity with window focus and checks that start-up made the version, JNI setup,
 * resume and focus engine calls, and that the licence check ended in its error dialog.
 */
package com.belrebex.gridlegends_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	@Test
	public void startChecksTheEngineVersionResumesAndShowsTheLicenceError() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idle();

		List<String> calls = new ArrayList<>();
		// Gathers the message of each Engine-tagged log entry; the checks use contains, so neither
		// order nor extra calls are tested.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
			calls.add(item.msg);
		}
		assertTrue(calls.toString(), calls.contains("FeralSDLActivity.nativeGetVersion()"));
		assertTrue(calls.toString(), calls.contains("FeralSDLActivity.nativeSetupJNI()"));
		assertTrue(calls.toString(), calls.contains("FeralSDLActivity.nativeResume()"));
		assertTrue(calls.toString(), calls.contains("FeralSDLActivity.nativeFocusChanged(true)"));

		// No licence key ships with the project, so the check reports an application error.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog gives the most recently shown dialog, so the licence error must be
		// the last one shown during start-up.
		assertTrue(dialog.isShowing());
		ShadowAlertDialog shown = shadowOf(dialog);
		assertEquals(activity.getString(R.string.licenseErrorTitle), shown.getTitle().toString());
		assertEquals(activity.getString(R.string.licenseError), shown.getMessage().toString());
	}
}
