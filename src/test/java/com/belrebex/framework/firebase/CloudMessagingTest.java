/*
 * Robolectric tests of cloud messaging. The token reaches the engine only once the notification
 * permission is granted. Messages with a notification part become notifications whose tap opens
 * their URL or the push activity. That activity either opens the URL or restarts the game. Engine
 * calls are read from entries logged under the Engine tag.
 */
package com.belrebex.framework.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.gridlegends_android.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Issue 12: the messaging token, notifications from messages, and the push activity. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;

    private static String engine() {
        // Joins each entry's message with newlines, in log order and with no trailing newline, so
        // contains checks can match a single call.
        return ShadowLog.getLogsForTag("Engine").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /**
     * RemoteMessage takes the notification title and body from the gcm.notification keys, so a
     * null title leaves a data-only message carrying just feral_url; a null url still puts that
     * key, with a null value.
     */
    private static Bundle message(String title, String body, String url) {
        Bundle bundle = new Bundle();
        if (title != null) {
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", body);
        }
        bundle.putString("feral_url", url);
        return bundle;
    }

    @Test
    public void initialiseHandsTheEngineTheTokenOnlyOncePermitted() {
        FeralGameActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected engine call text, with the token Firebase holds quoted as a string
        // argument.
        String token = "FeralCloudMessagingService.nativeTokenObtained(\"" + FirebaseMessaging.getInstance().getToken().getResult() + "\")";

        // With the permission denied, initialise must ask for it instead of handing over the
        // token.
        shadowOf(activity.getApplication()).denyPermissions(POST);
        FeralCloudMessagingService.initialise(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(12, asked.requestCode);
        // The denial is delivered by hand, with the request code and permissions that were asked
        // for, as the system would deliver it.
        activity.onRequestPermissionsResult(12, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine(), engine().contains("nativeTokenObtained"));

        shadowOf(activity.getApplication()).grantPermissions(POST);
        FeralCloudMessagingService.initialise(activity);
        // Idles before reading, so anything initialise posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine(), engine().contains(token));
    }

    @Test
    public void notificationMessagesArePostedAndOthersAreNot() {
        FeralCloudMessagingService service = Robolectric.setupService(FeralCloudMessagingService.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(POST);
        service.onMessageReceived(new RemoteMessage(message("Denied", "body", null)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST);
        service.onMessageReceived(new RemoteMessage(message(null, null, "https://example.com/data-only")));
        // Neither the message sent while permission was denied nor the data-only one, which has no
        // title, was posted.
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(new RemoteMessage(message("News", "A new season", "https://example.com/news")));
        service.onMessageReceived(new RemoteMessage(message("More", "Again", null)));
        // The first posted notification has initialNotificationId although two messages came
        // before it. So messages that are not posted use up no id, and each posted one takes the
        // next id.
        assertEquals(2, shadowOf(manager).size());
        Notification first = shadowOf(manager).getNotification(FeralCloudMessagingService.initialNotificationId);
        assertEquals("News", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new season", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("push", first.getChannelId());
        // The pending intent's saved intent is what a tap starts: a view of the message URL.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://example.com/news"), tap.getData());
        Notification second = shadowOf(manager).getNotification(FeralCloudMessagingService.initialNotificationId + 1);
        assertEquals("More", second.extras.getString(Notification.EXTRA_TITLE));
        // Without a URL a tap opens the push activity, which brings the game back.
        assertEquals(FeralPushNotificationActivity.class.getName(), shadowOf(second.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushActivityOpensTheUrlOrRelaunchesTheGame() {
        FeralPushNotificationActivity viewer = Robolectric.buildActivity(FeralPushNotificationActivity.class,
                new Intent().putExtra("feral_url", "https://example.com/news")).setup().get();
        Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/news"), opened.getData());
        assertTrue(viewer.isFinishing());

        // The relaunch ends the process: catch that exit.
        ActivityController<FeralPushNotificationActivity> relaunch = Robolectric.buildActivity(FeralPushNotificationActivity.class,
                new Intent().putExtra("feral_url", ""));
        // The relaunch calls System.exit, which would end the test JVM. This manager allows every
        // permission, so the test can remove it again, but it turns the exit check into a
        // SecurityException carrying the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            relaunch.create();
            // Reaching this line means create returned without trying to exit.
            throw new AssertionError("no relaunch");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removes the manager whatever happened, so later tests run and exit normally.
            System.setSecurityManager(null);
        }
        // The start of the main activity was recorded before the exit, so it can be read
        // afterwards.
        Intent launch = shadowOf(relaunch.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }
}
