/*
 * Drives the dialog entry points the engine calls (show, dismiss, close, text, item and progress
 * updates) and checks both the FeralCommonDialog fragments found through DialogRegistry and the
 * engine calls logged under the "Engine" tag. Requests are posted to the main looper, so each step
 * idles it before looking, and results sent from the shared executor are polled with awaitEngine.
 * Dialogs are keyed by the integer id the engine passes, and a dialog that is closed or dismissed
 * is removed from the registry.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.belrebex.framework.fragments.DialogRegistry;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.framework.fragments.UploadContinuation;
import com.belrebex.gridlegends_android.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Issue 4: the dialogs the engine shows, times, dismisses, closes and updates. */
@RunWith(RobolectricTestRunner.class)
public class EngineDialogsTest {
    private FeralGameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Clearing the log drops the start-up calls, so checks see only this test's engine calls.
        ShadowLog.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String engine() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            b.append(item.msg).append('\n');
        }
        return b.toString();
    }

    /** Calls made from the shared executor arrive a little later. */
    static void awaitEngine(String call) throws InterruptedException {
        // Polls in 10 ms steps for up to about 10 seconds.
        for (int i = 0; i < 1000 && !engine().contains(call); i++) {
            Thread.sleep(10);
        }
        assertTrue(engine(), engine().contains(call));
    }

    static Button button(View view, String label) {
        // A depth-first search by label text that returns the first matching button, or null.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static FeralCommonDialog shown(int id) {
        FeralCommonDialog dialog = (FeralCommonDialog) DialogRegistry.findDialog(id);
        // An id that isn't registered fails here with a NullPointerException rather than an
        // assertion.
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void buttonReportsItsIdAndTheComponentsToTheEngine() {
        FeralCommonDialog.Component subtitles = new FeralCommonDialog.Component();
        subtitles.type = 2;
        subtitles.text = "Subtitles";
        // With a delay of -1 the dialog stays open until a button closes it. Labels pair with ids
        // by position, so "No" reports 4.
        activity.showDialog(-1.0f, 7, "Quit?", "Progress is saved.", null, new String[]{"Yes", "No"}, new int[]{3, 4},
                new FeralCommonDialog.Component[]{subtitles});
        idle();
        FeralCommonDialog dialog = shown(7);
        assertEquals("Progress is saved.", dialog.messageView.getText().toString());
        ((CheckBox) subtitles.view).performClick();
        button(dialog.getView(), "No").performClick();
        idle();

        // The result carries the dialog id, the button id and the one-element component array,
        // logged as Object[1].
        assertTrue(engine(), engine().contains("FeralGameActivity.nativeDialogResult(7, 4, Object[1])"));
        // getDialog may be null after dismissal, so null counts as closed.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        assertNull(DialogRegistry.findDialog(7));
    }

    @Test
    public void timedDialogClosesItselfAndZeroDelayCompletesAtOnce() throws InterruptedException {
        activity.showDialog(0.5f, 8, "Saved", null, null, null, null, null);
        idle();
        FeralCommonDialog dialog = shown(8);
        // After 300 ms of the 500 ms delay the dialog is still open. The next 200 ms reach 500 and
        // close it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(dialog.getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        awaitEngine("FeralGameActivity.completeDialog(8)");
        assertNull(DialogRegistry.findDialog(8));

        // A zero delay never registers a dialog, yet it still completes.
        activity.showDialog(0.0f, 9, "Never shown", null, null, null, null, null);
        idle();
        assertNull(DialogRegistry.findDialog(9));
        awaitEngine("FeralGameActivity.completeDialog(9)");
    }

    @Test
    public void dismissReportsWhenAskedAndCloseActsAsAButton() throws InterruptedException {
        activity.showDialog(-1.0f, 10, "A", null, null, new String[]{"OK"}, new int[]{5}, null);
        activity.showDialog(-1.0f, 11, "B", null, null, new String[]{"OK"}, new int[]{6}, null);
        idle();
        FeralCommonDialog first = shown(10);
        shown(11);

        // With reporting on, dismissal sends result 2 with null components. Dialog 11 stays open.
        activity.dismissDialog(10, true, 2);
        idle();
        assertFalse(first.getDialog() != null && first.getDialog().isShowing());
        assertNull(DialogRegistry.findDialog(10));
        awaitEngine("FeralGameActivity.nativeDialogResult(10, 2, null)");

        // Closing with 6, the id of dialog 11's OK button, reports as a click would. The call is
        // logged after idling, so a plain contains is enough.
        activity.closeDialog(11, 6, false);
        idle();
        assertNull(DialogRegistry.findDialog(11));
        assertTrue(engine(), engine().contains("FeralGameActivity.nativeDialogResult(11, 6, null)"));
    }

    @Test
    public void textProgressAndItemUpdatesLandInTheShownViews() {
        FeralCommonDialog.Component option = new FeralCommonDialog.Component();
        option.type = 2;
        option.text = "Vibration";
        activity.showDialog(-1.0f, 12, "Title", "Message", null, null, null, new FeralCommonDialog.Component[]{option});
        // The first update for id 13 creates the progress dialog. Fractions map onto a scale of
        // 1000, so 0.25 shows as 250 and 0.75 as 750.
        activity.updateProgressDialog(13, 0.25f, "Downloading", "Please wait", null, "Stop", 0);
        idle();
        FeralCommonDialog dialog = shown(12);

        // A null message leaves the old text in place, and setting the caption makes it visible.
        activity.setDialogText(12, "New title", null, "New caption");
        // Item 0 gets state 1, which checks it, while false disables it.
        activity.setDialogItemState(12, 0, 1, false);
        idle();
        assertEquals("New title", dialog.titleView.getText().toString());
        assertEquals("Message", dialog.messageView.getText().toString());
        assertEquals("New caption", dialog.captionView.getText().toString());
        assertEquals(View.VISIBLE, dialog.captionView.getVisibility());
        assertTrue(((CheckBox) option.view).isChecked());
        assertFalse(option.view.isEnabled());

        FeralCommonDialog progress = shown(13);
        // The progress bar is the second component.
        ProgressBar bar = (ProgressBar) progress.components[1].view;
        assertEquals(250, bar.getProgress());
        // Null message and button keep their earlier values. The last argument is applied as the
        // ARGB tint of the bar.
        activity.updateProgressDialog(13, 0.75f, "Installing", null, "2 of 3", null, 0xFF00FF00);
        idle();
        assertEquals("Installing", progress.titleView.getText().toString());
        assertEquals("Please wait", progress.messageView.getText().toString());
        assertEquals("2 of 3", progress.captionView.getText().toString());
        assertEquals(750, bar.getProgress());
        assertEquals(0xFF00FF00, bar.getProgressTintList().getDefaultColor());

        // Once dismissed, the next progress update shows a new dialog.
        activity.dismissDialog(13, false, 0);
        idle();
        // Dismissal removed 13 from the registry, so an update for 14 builds a new dialog.
        activity.updateProgressDialog(14, 0.5f, "Again", null, null, null, 0);
        idle();
        assertEquals("Again", shown(14).titleView.getText().toString());
    }

    @Test
    public void serviceAlertIsSetUpAtStartAndWaitsForTheLicence() {
        // The first continuation of the alert fragment is already enabled at start-up.
        UploadContinuation alert = activity.getAlertFragment().continuations.get(0);
        assertTrue(alert.enabled);
        assertEquals(com.belrebex.gridlegends_android.R.string.feral_service_dialog, alert.messageId);
        // The licence was never allowed here, so the alert waits in the start-up queue.
        String service = activity.getString(alert.messageId);
        // Scans every dialog shown so far. None may be an AlertDialog carrying the service
        // message.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof AlertDialog && service.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage())));
        }
        assertFalse(activity.startupDone);
    }
}
