/*
 * Broadcast receiver that stores the latest intent on the activity and refreshes its powerSaving
 * flag from PowerManager on each broadcast.
 */
package com.belrebex.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public final class PowerSaveReceiver extends BroadcastReceiver {

    public final FeralGameActivity activity;

    public PowerSaveReceiver(FeralGameActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        activity.powerSaveIntent = intent;
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not saving power instead of failing.
        activity.powerSaving = powerManager != null && powerManager.isPowerSaveMode();
    }
}
