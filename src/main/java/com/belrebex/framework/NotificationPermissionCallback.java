/*
 * Checks, once the permission answer is in, whether the requested permission is now held. Only
 * then does it ask Firebase Messaging for the token and hand the result to a
 * MessagingTokenListener built with 1.
 */
package com.belrebex.framework;

import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Runs once FeralGameActivity.requestPermissionsChecked has the answer for request. Kind 0 fetches
 * the messaging token, as FeralCloudMessagingService.initialise does before Android 13, but only
 * when the permission was granted.
 */
public final class NotificationPermissionCallback implements Runnable {
    public final FeralGameActivity activity;
    public final PermissionRequest request;
    public final int kind;

    public NotificationPermissionCallback(FeralGameActivity activity, PermissionRequest request, int kind) {
        this.activity = activity;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind 0 is the only kind built.
        if (this.activity.checkSelfPermission(this.request.permission) != PackageManager.PERMISSION_GRANTED) {
            // A denied permission ends the callback here, so no token is requested.
            return;
        }
        // getToken is asynchronous, and the listener runs when the task completes, whether it
        // succeeded or failed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new MessagingTokenListener(1));
    }
}
