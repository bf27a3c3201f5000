/*
 * Host stand-in: the launcher. Android is the game's host; here Robolectric stands in for it. This
 * starts MainActivity as the system would (create, start, resume, window focus), runs the main
 * looper, and prints what the engine stand-in was handed and the text of each dialog shown. It is
 * the start command of the README, not a test: run it with `mvn -q test -Dtest=GameLauncher`.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.belrebex.gridlegends_android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

	@Test
	public void launch() {
		Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
			System.out.println("engine: " + item.msg);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
				System.out.println("dialog: " + shown.getTitle() + " | " + shown.getMessage()
						+ (dialog.isShowing() ? "" : " (closed)"));
			} else {
				System.out.println("dialog: " + dialog.getClass().getSimpleName()
						+ (dialog.isShowing() ? "" : " (closed)"));
			}
		}
	}
}
