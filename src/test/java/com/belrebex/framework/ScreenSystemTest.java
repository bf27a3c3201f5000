/*
 * Robolectric tests that start the main activity, feed it cutout, fold, thermal, network and
 * power-saving events, and compare the engine calls that follow with expected text. Two more tests
 * check the off-screen web view and the shared-file directory and URI. Each test clears the log
 * just before its event, so only the calls that event caused are compared.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowLayoutInfo;

import com.belrebex.gridlegends_android.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

/** Issue 13: cutouts, fold, thermal status, power saving, network, web view and shared files. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSystemTest {
    private FeralGameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what start-up posted to the main looper now, so it cannot run after a test clears
        // the log and be counted among the event's calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine calls, less billing's: its threads may still be reporting from the start. */
    private static String engine() {
        // Drops each line holding a billing call, newline included: the lines A, a billing call
        // and B leave just A and B.
        return InputVibrationTest.engine().replaceAll("FeralGoogleBillingServices\\..*\n", "");
    }

    @Test
    public void cutoutRectanglesReachTheEngine() {
        View decor = activity.getWindow().getDecorView();
        ShadowLog.clear();
        // One top bounding rectangle with left 400, top 0, right 680 and bottom 80. The expected
        // call gives the count, then arrays of tops, bottoms, lefts and rights.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null);
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        // Insets with no cutout must be reported too, as a count of 0 with empty arrays.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine(), engine().contains("FeralDisplayCutoutWatcher.nativeSetCutouts(1, [0], [80], [400], [680])\n"
                + "FeralDisplayCutoutWatcher.nativeSetCutouts(0, [], [], [], [])"));
    }

    @Test
    public void foldFeaturesReachTheEngine() {
        // Jetpack WindowManager reports the start-up layout (no fold here) to the registered consumer.
        assertTrue(engine(), engine().contains("FeralGameActivity.notifyFoldState(false, false)"));
        DisplayFeature fold = new FoldingFeature() {
            public Rect getBounds() { return new Rect(0, 500, 1000, 500); }
            public boolean isSeparating() { return false; }
            public OcclusionType getOcclusionType() { return OcclusionType.NONE; }
            public Orientation getOrientation() { return Orientation.HORIZONTAL; }
            public State getState() { return State.HALF_OPENED; }
        };
        // getBounds is DisplayFeature's only abstract method, so this lambda is a feature that is
        // not a fold; every list holds it to show that only folds count.
        DisplayFeature other = () -> new Rect(0, 0, 10, 10);
        ShadowLog.clear();
        activity.foldConsumer.accept(new WindowLayoutInfo(Arrays.asList(other, fold)));
        activity.foldConsumer.accept(new WindowLayoutInfo(Arrays.asList(other, fold)));
        activity.foldConsumer.accept(new WindowLayoutInfo(Collections.singletonList(other)));
        // The first flag follows whether a fold is listed, and the second is true only when that
        // differs from the previous report, so the repeated layout gives (true, false).
        assertEquals("FeralGameActivity.notifyFoldState(true, true)\nFeralGameActivity.notifyFoldState(true, false)\n"
                + "FeralGameActivity.notifyFoldState(false, true)\n", engine());
    }

    @Test
    public void thermalNetworkAndPowerSavingReachTheGame() {
        PowerManager power = activity.getSystemService(PowerManager.class);
        ShadowLog.clear();
        // SEVERE is 3 among the platform's thermal status constants, which is the 3 in the
        // expected call.
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        ConnectivityManager.NetworkCallback callback = shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(1));
        callback.onLost(ShadowNetwork.newInstance(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FeralThermalStateHandler.nativeThermalStatusChanged(3)\nFeralGameActivity.notifyNetworkChanged(true)\n"
                + "FeralGameActivity.notifyNetworkChanged(false)\n", engine());

        // The shadow only records the mode, so the change broadcast is sent by hand to reach the
        // activity's receiver.
        shadowOf(power).setIsPowerSaveMode(true);
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.powerSaving);
        assertEquals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED, activity.powerSaveIntent.getAction());
    }

    @Test
    public void offscreenWebViewLoadsTheUrl() {
        // No idle follows, so the URL must be loaded on the calling thread for the shadow to have
        // it.
        activity.loadWebUrl("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(activity.offscreenWebView).getLastLoadedUrl());
    }

    @Test
    public void sharedFileGetsAContentUri() throws IOException {
        File directory = FeralFileHelper.getSharingDirectory(activity, 1);
        assertEquals(new File(activity.getCacheDir(), "shared_contents"), directory);
        assertTrue(directory.isDirectory());
        File file = new File(directory, "save.dat");
        assertTrue(file.createNewFile());
        // String.valueOf turns a null Uri into the text null, so a missing URI fails the
        // comparison instead of throwing.
        assertEquals("content://com.belrebex.gridlegends_android.FileProvider/shared_contents/save.dat",
                String.valueOf(FeralFileHelper.getContentUri(activity, file)));
    }
}
