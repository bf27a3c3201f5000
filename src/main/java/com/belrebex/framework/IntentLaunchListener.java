/*
 * Starts the Intent delivered by a successful task with startActivityForResult and request code 0,
 * on the activity held by the Play services object.
 */
package com.belrebex.framework;

import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

public final class IntentLaunchListener implements OnSuccessListener {
    public final FeralGooglePlayServices services;

    public IntentLaunchListener(FeralGooglePlayServices services) {
        this.services = services;
    }

    @Override
    public final void onSuccess(Object result) {
        Intent intent = (Intent) result;
        this.services.mActivity.startActivityForResult(intent, 0);
    }
}
