/*
 * Binder callback for one license check. On creation it schedules a timeout action on the
 * checker's background handler. verifyLicense posts the response fields, wrapped in a
 * DialogLicenseAction, to that same handler, so both the timeout and the response are handled on
 * the background thread.
 */
package com.belrebex.framework;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.vending.licensing.ILicenseResultListener;

public final class LicenseResultListener extends ILicenseResultListener.Stub {
    public final LicenseChecker mChecker;
    public final FeralGameActivity mContext;
    public final LicenseResponseHandler mValidator;
    public final DeferredActionRunnable mOnTimeout;

    public LicenseResultListener(LicenseChecker checker, LicenseResponseHandler validator, FeralGameActivity context) {
        this.mChecker = checker;
        this.mContext = context;
        this.mValidator = validator;
        this.mOnTimeout = new DeferredActionRunnable(this, 2);
        // 10000 ms gives the service ten seconds before the timeout action runs.
        this.mChecker.handler.postDelayed(this.mOnTimeout, 10000L);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            FeralGameActivity.startupState(4874L, data);
            // Only transaction code 1 is intercepted. Rewinding the parcel to position 0 lets
            // super.onTransact read the transaction from its start after startupState has seen it.
            data.setDataPosition(0);
        }
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public final void verifyLicense(int responseCode, String signedData, String signature) {
        this.mChecker.handler.post(new DialogLicenseAction(this, responseCode, signedData, signature));
    }
}
