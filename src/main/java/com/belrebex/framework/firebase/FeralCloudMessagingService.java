/*
 * Turns incoming Firebase Cloud Messaging messages into local Android notifications and starts
 * messaging setup for the game. onMessageReceived drops a message when notification permission is
 * missing or the message has no notification part. Otherwise it posts a notification whose tap
 * target depends on the "feral_url" data entry. Notification ids come from the nextNotificationId
 * counter held by this service object. The static initialise must receive the game activity; on
 * Android 13 and later it goes through a permission request, and on older versions it requests the
 * messaging token at once.
 */
package com.belrebex.framework.firebase;

import com.belrebex.framework.PermissionRequest;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.NotificationPermissionCallback;
import com.belrebex.framework.MessagingTokenListener;
import com.belrebex.framework.R;
import com.google.android.gms.common.annotation.KeepName;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

//=============================================================================

@KeepName
public class FeralCloudMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    //-------------------------------------------------------------------------

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // Without POST_NOTIFICATIONS granted, the message is dropped silently and nothing is kept
        // to show later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Data-only messages have no notification part, so they post nothing here.
        RemoteMessage.Notification notification = message.getNotification();
        if (null != notification) {
            final String body = notification.getBody();
            final String title = notification.getTitle();
            final String clickAction = notification.getClickAction();

            final Map<String, String> extras = message.getData();
            // Read from the data payload, not the notification part; a missing key gives null,
            // which the check below treats like an empty string.
            final String url = extras.get("feral_url");

            final String from = message.getFrom();
            final String to = message.getTo();
            final long sentTime = message.getSentTime();
            final String messageId = message.getMessageId();
            final String messageType = message.getMessageType();

            final String color = notification.getColor();
            final Long eventTime = notification.getEventTime();
            final String icon = notification.getIcon();

            for (String key : extras.keySet()) {
                String value = extras.get(key);
            }

            Intent intent = new Intent();
            // A non-empty "feral_url" makes a tap open that address in whatever app handles
            // ACTION_VIEW. Otherwise a tap opens the push activity, which brings the game back.
            if (null != url && !url.isEmpty()) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // NEW_TASK is required because the activity is started from outside any activity;
                // with CLEAR_TASK, the target's existing task is cleared before it opens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent.setClass(this, FeralPushNotificationActivity.class).putExtra("feral_url", url);
            }
            int flags = PendingIntent.FLAG_IMMUTABLE;
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // FLAG_IMMUTABLE stops the receiving side from altering the intent; Android 12 and
            // later require a mutability flag on every PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

            // Posted to the "push" channel, which must already be registered on Android 8 and
            // later or the notification is not shown. BigTextStyle lets a long body expand instead
            // of being cut to one line, and auto-cancel removes the notification once it is
            // tapped.
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, "push")
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

            // notificationId is a unique int for each notification that you must define
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Each message gets the next id, so three messages with ids 0, 1 and 2 stack as
            // separate entries rather than replacing one another. The count restarts at
            // initialNotificationId for each new service object.
            notificationManager.notify(this.nextNotificationId, notifBuilder.build());
            this.nextNotificationId += 1;
        }
    }

    //-------------------------------------------------------------------------

    @Override
    public final void onNewToken(String token) {
    }

    //-------------------------------------------------------------------------

    public static native void nativeTokenObtained(String token);

    //-------------------------------------------------------------------------

    public static final int initialNotificationId = 0;
    public int nextNotificationId = FeralCloudMessagingService.initialNotificationId;

    //-------------------------------------------------------------------------

    @Keep
    public static void initialise(Activity activity) {
        // Only FeralGameActivity is accepted; any other activity throws ClassCastException before
        // any messaging work starts.
        if (activity instanceof FeralGameActivity) {
            FeralGameActivity gameActivity = (FeralGameActivity)activity;
            // POST_NOTIFICATIONS became a runtime permission in Android 13 (TIRAMISU), so there
            // the request goes through requestPermissionsChecked with a
            // NotificationPermissionCallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionRequest request = new PermissionRequest(gameActivity, 12);
                gameActivity.requestPermissionsChecked(true, new NotificationPermissionCallback(gameActivity, request, 0));
            } else {
                // Below Android 13 no runtime request is needed, so the token is fetched at once
                // and the result goes to a MessagingTokenListener.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new MessagingTokenListener(1));
            }
        } else {
            throw new ClassCastException("Invalid activity class");
        }
    }

    //-------------------------------------------------------------------------
}
