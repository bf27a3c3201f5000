/*
 * Handles a tap on a push notification. If a "feral_url" extra is set, it opens that address in a
 * viewing app; otherwise it restarts the app from its launch intent. Either way, this activity
 * finishes itself.
 */
package com.belrebex.framework.firebase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrebex.framework.FeralGameActivity;

public class FeralPushNotificationActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extras bundle skips both branches and only finishes.
        final Bundle extras = this.getIntent().getExtras();
        if (null != extras) {
            final String url = extras.getString("feral_url");
            if (null != url && !url.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // Reading a static field makes sure FeralGameActivity's class is initialised
                byte[] classData = FeralGameActivity.dataBytes;
                Intent mainIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                if (null != mainIntent) {
                    // finishAffinity closes this task's activities and the launch intent is
                    // started next. System.exit then ends the process, so the game comes up in a
                    // fresh one.
                    finishAffinity();
                    startActivity(mainIntent);
                    System.exit(0);
                }
            }
        }
        finish();
    }
}
