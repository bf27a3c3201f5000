/*
 * Robolectric tests of the text input dialog, the overlay panel and the mouse cursor on a freshly
 * started activity. setUp clears the log after start-up, so each test sees only the engine calls
 * its own steps make. Each action is followed by idle() or idleFor before its effects are checked.
 */
package com.belrebex.framework;

import static com.belrebex.framework.EngineDialogsTest.button;
import static com.belrebex.framework.EngineDialogsTest.engine;
import static com.belrebex.framework.EngineDialogsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;

import com.belrebex.framework.fragments.FeralMouseCaptureView;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.TextInputDialogFragment;
import com.belrebex.gridlegends_android.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Issue 4: the text input dialog, the overlay and the mouse cursor. */
@RunWith(RobolectricTestRunner.class)
public class TextInputOverlayCursorTest {
    private FeralGameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowLog.clear();
    }

    /**
     * Returns the activity's textInput after idling, so the dialog just shown is the one the
     * caller gets, with its view and editText in place.
     */
    private TextInputDialogFragment input(String text, int maxLength, boolean filterByLocale) {
        activity.showTextInput(text, 0, maxLength, filterByLocale);
        idle();
        return activity.textInput;
    }

    @Test
    public void textInputReturnsTheTextOnOkAndNoneOnCancelWithinItsLimits() {
        TextInputDialogFragment input = input("abcdefghijkl", 8, false);
        // A maximum length of 8 keeps the first 8 of the 12 characters.
        assertEquals("abcdefgh", input.editText.getText().toString());
        input.editText.setText("Ada");
        button(input.getView(), activity.getString(R.string.ok)).performClick();
        idle();
        assertTrue(engine(), engine().contains("FeralGameActivity.nativeTextInputResult(\"Ada\")"));
        assertFalse(input.getDialog() != null && input.getDialog().isShowing());
        // Closing the text input leaves a closed overlay closed.
        assertFalse(activity.overlay.visible);

        ShadowLog.clear();
        // A maximum length of 0 sets no limit: the third dialog below, also shown with 0, keeps
        // all three characters the filter leaves.
        input = input("Zoe", 0, false);
        input.editText.setText("Max");
        // Cancel reports null even though the text was edited.
        button(input.getView(), activity.getString(R.string.cancel)).performClick();
        idle();
        assertTrue(engine(), engine().contains("FeralGameActivity.nativeTextInputResult(null)"));

        // The game's only language is English: Cyrillic is dropped, digits stay.
        input = input("ab\u0416\u04341", 0, true);
        assertEquals("ab1", input.editText.getText().toString());
    }

    @Test
    public void overlayOpensAndCloses() {
        FeralOverlay overlay = activity.overlay;
        activity.showOverlay(true);
        idle();
        assertTrue(overlay.window.isShowing());
        // A second of looper time lets the opening animation finish, after which the panel rests
        // at translation 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(overlay.animating);
        assertTrue(overlay.isOverlayOpened());
        assertEquals(0.0f, overlay.panel.getTranslationY(), 0.0f);

        activity.showOverlay(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(overlay.visible);
        assertFalse(overlay.window.isShowing());
        // Once closed, the panel rests at panelOffset, the position it slides out to.
        assertEquals(overlay.panelOffset, overlay.panel.getTranslationY(), 0.0f);
    }

    @Test
    public void cursorMovesStayInsideTheViewWhileConfined() {
        activity.inputDeviceDetector.mouseIds.add(5);
        // The 8 by 8 image sets the size that is subtracted at the right and bottom edges below.
        activity.setCursorImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        activity.moveCursor(0, 0);
        idle();
        FeralMouseCaptureView view = activity.mouseOverlay.captureView;
        activity.moveCursor(30, 40);
        idle();
        assertEquals(30, view.x, 0.0f);
        assertEquals(40, view.y, 0.0f);

        view.confined = true;
        Rect visible = new Rect();
        view.getGlobalVisibleRect(visible);
        activity.moveCursor(visible.left - 50, visible.top - 50);
        idle();
        assertEquals(visible.left, view.x, 0.0f);
        assertEquals(visible.top, view.y, 0.0f);
        // The cursor is clamped so its whole image stays visible. With a visible rectangle of 0,
        // 0, 1080, 1920, a move to 1130, 1970 lands at 1072, 1912, and a move to -50, -50 lands at
        // 0, 0.
        activity.moveCursor(visible.right + 50, visible.bottom + 50);
        idle();
        assertEquals(visible.right - 8, view.x, 0.0f);
        assertEquals(visible.bottom - 8, view.y, 0.0f);
    }
}
