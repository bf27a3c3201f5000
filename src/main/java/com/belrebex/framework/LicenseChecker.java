/*
 * A ServiceConnection that runs license checks. The constructor decodes a Base64 X.509 RSA public
 * key, records the package name and version code, and starts a background HandlerThread whose
 * handler the result listeners post to. Checks wait in mPendingChecks until the service connects.
 * onServiceConnected then moves them into mChecksInProgress, creating a LicenseResultListener for
 * each, and removeCheck takes them out again and unbinds once none remain. Both methods lock on
 * the checker instance, so draining and removal never interleave.
 */
package com.belrebex.framework;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;

public final class LicenseChecker implements ServiceConnection {
    public static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds checks that have a listener and are not yet finished. When this set becomes empty, the
     * service is unbound.
     */
    public final HashSet mChecksInProgress = new HashSet();
    public final FeralGameActivity mContext;
    public final LinkedList mPendingChecks = new LinkedList();
    public final LicensePolicy mPolicy;
    public final String mPackageName;
    public final String mVersionCode;
    public final PublicKey mPublicKey;
    public final Handler handler;

    public LicenseChecker(FeralGameActivity context, LicensePolicy policy, String encodedPublicKey) {
        byte[] decodedKey;
        this.mContext = context;
        this.mPolicy = policy;
        PublicKey publicKey = null;
        try {
            // Malformed Base64 or a bad key spec becomes IllegalArgumentException, and a missing
            // RSA KeyFactory becomes RuntimeException. A checker is therefore never built without
            // a key.
            decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (Base64DecoderException | InvalidKeySpecException e2) {
            throw new IllegalArgumentException(e2);
        }
        this.mPublicKey = publicKey;
        this.mPackageName = this.mContext.getPackageName();
        String versionCode = "";
        try {
            // If package info can't be found, the version code stays an empty string rather than
            // failing construction.
            versionCode = String.valueOf(this.mContext.getPackageManager().getPackageInfo(this.mPackageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        this.mVersionCode = versionCode;

        // The thread is started before getLooper is called, so the looper exists when the Handler
        // is built. Work posted to the handler runs off the main thread.
        HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    public static void removeCheck(LicenseChecker checker, LicenseResponseHandler check) {
        synchronized (checker) {
            checker.mChecksInProgress.remove(check);
            if (checker.mChecksInProgress.isEmpty()) {
                try {
                    // Android throws IllegalArgumentException when the connection is not
                    // registered. It is ignored, so removing the last check is harmless if the
                    // service is already unbound.
                    checker.mContext.unbindService(checker);
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }

    @Override
    public final synchronized void onServiceConnected(ComponentName name, IBinder service) {
        FeralGameActivity.startupState(31507L, service);
        while (true) {
            // poll returns null on an empty queue, which ends the loop. Each check gets its own
            // listener, which also schedules its own timeout.
            LicenseResponseHandler check = (LicenseResponseHandler) mPendingChecks.poll();
            if (check == null) break;
            long nonce = check.mNonce;
            LicenseResultListener resultListener = new LicenseResultListener(this, check, mContext);
            FeralGameActivity.startupState(nonce, resultListener);
            mChecksInProgress.add(check);
        }
    }

    @Override
    public final synchronized void onServiceDisconnected(ComponentName name) {
    }
}
