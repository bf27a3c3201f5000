package com.belrebex.framework;

import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Launches the intent returned by a Play Services task. Request code 0 is what onActivityResult
 * will receive.
 */
public final class IntentLaunchListener implements OnSuccessListener {
    public final FeralGooglePlayServices services;

    public IntentLaunchListener(FeralGooglePlayServices services) {
        this.services = services;
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        Intent intent = (Intent) obj;
        this.services.mActivity.startActivityForResult(intent, 0);
    }
}
