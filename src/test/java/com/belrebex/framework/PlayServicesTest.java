/*
 * Checks the sign-in made at start, the account id, the outcomes of Drive authorisation and the
 * data-file check, under Robolectric. The setup idles the main looper so that start-up sign-in has
 * finished before the tests read play services' state. The tests read engine calls from the
 * "Engine" log tag.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belrebex.gridlegends_android.MainActivity;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Issue 6 (sign-in, account id, Drive authorisation) and issue 13's data-file check. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
    private FeralGameActivity activity;
    private FeralGooglePlayServices play;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        play = activity.getGooglePlay();
    }

    static String engine() {
        // Messages are joined without a trailing newline, so endsWith and equals compare exact
        // text.
        return ShadowLog.getLogsForTag("Engine").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /** The engine calls of one class only: billing's threads may still be reporting from the start. */
    static String engine(String owner) {
        return engine().lines().filter(line -> line.startsWith(owner + ".")).collect(Collectors.joining("\n"));
    }

    @Test
    public void startSignsInTheLocalPlayerWithoutServerAccess() {
        assertTrue(play.isConnected());
        assertNotNull(play.getAccountID());
        // No server client id: steps 3 then 4, so no server auth code is asked for.
        assertNull(play.getIDToken());
        // The connection report carries the signed-in player's display name and true.
        String name = play.mPlayState.player.getDisplayName();
        assertTrue(engine(), engine().contains("FeralGameActivity.nativeGooglePlayConnection(\"" + name + "\", true)"));
    }

    @Test
    public void driveAuthorisationGrantsDriveFileAndAFailureReportsNoConnection() {
        assertFalse(play.hasDriveScope());
        // The consent screen answering without a result fails the authorisation.
        activity.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        assertFalse(play.hasDriveScope());
        // A failed authorisation reports no connection, and the Drive access call still follows
        // it.
        assertTrue(engine(), engine("FeralGameActivity").endsWith("FeralGameActivity.nativeGooglePlayConnection(null, false)\n"
                + "FeralGameActivity.nativeDriveAccessGranted()"));

        // A later grant completes the already failed task only once and still reaches the activity.
        ShadowLog.clear();
        // Running step 0 with no task turns the Drive scope on here. After idling, exactly one
        // connection report with the player's name comes before the Drive call.
        new PlayGamesSignInStep(play.mPlayState, 0).then(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.hasDriveScope());
        assertEquals("FeralGameActivity.nativeGooglePlayConnection(\"" + play.mPlayState.player.getDisplayName() + "\", true)\n"
                + "FeralGameActivity.nativeDriveAccessGranted()", engine("FeralGameActivity"));
    }

    @Test
    public void aPlayerThatFailsToLoadReportsNoConnection() {
        ShadowLog.clear();
        // Step 4 given a failed task leaves no player. The check runs without idling, so the
        // no-connection report is not left posted to the main looper.
        new PlayGamesSignInStep(play.mPlayState, 4).then(Tasks.forException(new IllegalStateException("no player")));
        assertNull(play.mPlayState.player);
        assertEquals("FeralGameActivity.nativeGooglePlayConnection(null, false)", engine("FeralGameActivity"));
    }

    @Test
    public void missingDataFileShowsTheMissingDialogAndAPresentOnePasses() throws Exception {
        // The OBB folder is on external storage, which Robolectric has once a volume is added.
        ShadowEnvironment.addExternalDir("sdcard");
        // With no data file, the check returns false and shows the missing dialog once the looper
        // runs.
        assertFalse(play.checkDataFilesPresent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.asset_pack_missing_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Without a current activity nothing is shown.
        int shown = ShadowDialog.getShownDialogs().size();
        play.mCurrentActivity = null;
        assertFalse(play.checkDataFilesPresent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        long version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        // Either file passes the check. One is the main OBB named "main.<version
        // code>.<package>.obb", for example main.5.com.example.obb for version 5. The other is
        // data_core.obb in the same folder. A pass also sets mObbReady.
        File main = new File(activity.getObbDir(), "main." + version + "." + activity.getPackageName() + ".obb");
        assertTrue(main.createNewFile());
        assertTrue(play.checkDataFilesPresent());
        assertTrue(main.delete());
        assertTrue(new File(activity.getObbDir(), "data_core.obb").createNewFile());
        assertTrue(play.checkDataFilesPresent());
        assertTrue(play.mObbReady);
    }
}
