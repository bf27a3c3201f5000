/*
 * Runs one of two jobs picked by the constructor. Kind 0 looks up a registered dialog by id and
 * replaces each non-null text, pushing it into the matching view when that view exists. Kind 1
 * handles a license server reply: the id field holds the response code, the first two text fields
 * hold the signed data and its signature, and the third holds the listener that links the checker
 * to the handler of this check. A reply is only handled while that handler is still in the
 * checker's in-progress set, and the check is then removed from it.
 */
package com.belrebex.framework;

import android.text.TextUtils;
import android.widget.TextView;

import com.belrebex.framework.fragments.DialogRegistry;
import com.belrebex.framework.fragments.FeralCommonDialog;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * One runnable type handles two actions, chosen by kind. Kind 0 updates a registered dialog's
 * texts and kind 1 checks a license response. Kind 1 stores other objects in the text fields.
 */
public final class DialogLicenseAction implements Runnable {
    public final int dialogId;
    public final Object textA;
    public final Object textB;
    public final int kind;
    public final Object textC;

    /**
     * Kind 1: i is the response code, str is the signed data and str2 is its Base64 signature.
     */
    public DialogLicenseAction(LicenseResultListener licenseResultListener, int i, String str, String str2) {
        this.kind = 1;
        this.textC = licenseResultListener;
        this.dialogId = i;
        this.textA = str;
        this.textB = str2;
    }

    /**
     * Kind 0: i is the dialog id, and str, str2 and str3 are the new title, message and caption.
     * Any of them may be null to keep the current text.
     */
    public DialogLicenseAction(int i, String str, String str2, String str3) {
        this.kind = 0;
        this.dialogId = i;
        this.textA = str;
        this.textB = str2;
        this.textC = str3;
    }

    @Override
    public final void run() {
        Object obj3 = this.textC;
        int i = this.dialogId;
        Object obj = this.textB;
        Object obj2 = this.textA;
        switch (this.kind) {
            case 0:
                byte[] bArr = FeralGameActivity.lookupBytes;
                DialogRegistry dialogRegistry = (FeralCommonDialog)DialogRegistry.findDialog(i);
                // An id with no registered dialog is ignored. A null text leaves both the stored
                // field and its view unchanged.
                if (dialogRegistry != null) {
                    String str = (String)obj2;
                    if (str != null) {
                        dialogRegistry.title = str;
                        TextView textView = dialogRegistry.titleView;
                        if (textView != null) {
                            DialogRegistry.setTextSafely(textView, str);
                        }
                    }
                    str = (String)obj;
                    if (str != null) {
                        dialogRegistry.message = str;
                        obj2 = dialogRegistry.messageView;
                        if (obj2 != null) {
                            DialogRegistry.setTextSafely((TextView)obj2, str);
                        }
                    }
                    if (obj3 != null) {
                        dialogRegistry.caption = (String)obj3;
                        TextView textView2 = dialogRegistry.captionView;
                        if (textView2 != null) {
                            DialogRegistry.setTextSafely(textView2, (String)obj3);
                            // Only a caption that reaches a view triggers a layout refresh; title
                            // and message changes do not.
                            dialogRegistry.refreshLayout();
                        }
                    }
                }
                return;
            case 1:
                String signedData = (String)obj2;
                String signature = (String)obj;
                LicenseResultListener licenseResultListener = (LicenseResultListener)obj3;
                LicenseChecker licenseChecker = licenseResultListener.mChecker;
                LicenseResponseHandler licenseResponseHandler = licenseResultListener.mValidator;
                // A reply for a check that is no longer in progress is dropped. No callback runs
                // and nothing is removed.
                if (licenseChecker.mChecksInProgress.contains(licenseResponseHandler)) {
                    // The posted timeout runnable for this check is cancelled before the reply is
                    // judged, so it does not also run for a check that got an answer.
                    licenseChecker.handler.removeCallbacks(licenseResultListener.mOnTimeout);
                    PublicKey publicKey = licenseChecker.mPublicKey;
                    LicenseCheckerCallback licenseCheckerCallback = licenseResponseHandler.mCallback;
                    // Every failed check leaves through break verify, which skips the response
                    // dispatch below but still reaches removeCheck.
                    verify: {
                        ResponseData responseData;
                        String userId;
                        // Only response codes 0, 1 and 2 carry signed data to verify.
                        if (i != 0 && i != 1 && i != 2) {
                            // Other codes carry nothing to check, so responseData and userId stay
                            // null and only the dispatch below runs.
                            responseData = null;
                            userId = null;
                        } else {
                            try {
                                if (TextUtils.isEmpty(signedData)) {
                                    licenseResponseHandler.denyAccess();
                                    break verify;
                                }
                                // The check uses SHA1withRSA over the bytes of signedData in the
                                // platform default charset, against the checker's public key. The
                                // signature string is Base64-decoded first, and a decode error
                                // denies access.
                                Signature instance = Signature.getInstance("SHA1withRSA");
                                instance.initVerify(publicKey);
                                instance.update(signedData.getBytes());
                                if (!instance.verify(Base64.decode(signature))) {
                                    licenseResponseHandler.denyAccess();
                                    break verify;
                                }
                            } catch (NoSuchAlgorithmException | SignatureException e) {
                                // A missing algorithm or a signature error is rethrown unchecked
                                // and leaves run, so removeCheck is not reached on that path.
                                throw new RuntimeException(e);
                            } catch (InvalidKeyException e) {
                                // A key that Signature refuses reports application error 5 through
                                // the callback instead of denying access.
                                licenseCheckerCallback.applicationError(5);
                                break verify;
                            } catch (Base64DecoderException e) {
                                licenseResponseHandler.denyAccess();
                                break verify;
                            }
                            try {
                                // Parsing happens only after the signature has matched. A payload
                                // that cannot be parsed denies access.
                                responseData = ResponseData.parse(signedData);
                            } catch (IllegalArgumentException e2) {
                                licenseResponseHandler.denyAccess();
                                break verify;
                            }
                            // The parsed data must match the response code, this check's nonce,
                            // and the handler's package name and version code. Any mismatch denies
                            // access.
                            if (responseData.responseCode != i) {
                                licenseResponseHandler.denyAccess();
                                break verify;
                            }
                            if (responseData.nonce != licenseResponseHandler.mNonce) {
                                licenseResponseHandler.denyAccess();
                                break verify;
                            }
                            if (!responseData.packageName.equals(licenseResponseHandler.mPackageName)) {
                                licenseResponseHandler.denyAccess();
                                break verify;
                            }
                            if (!responseData.versionCode.equals(licenseResponseHandler.mVersionCode)) {
                                licenseResponseHandler.denyAccess();
                                break verify;
                            }
                            // An empty user id denies access, so codes 0 and 2 below always reach
                            // the device limiter with a non-empty id.
                            userId = responseData.userId;
                            if (TextUtils.isEmpty(userId)) {
                                licenseResponseHandler.denyAccess();
                                break verify;
                            }
                        }
                        // Codes 0 and 2 let the device limiter decide from the user id. Code 1
                        // passes a fixed value together with the parsed data. Codes 4, 5 and 257
                        // pass another fixed value with no data. Codes 3, 258 and 259 report
                        // application errors, and any other code denies access.
                        switch (i) {
                            case 0:
                            case 2:
                                licenseResponseHandler.handleResponse(licenseResponseHandler.mDeviceLimiter.isDeviceAllowed(userId), responseData);
                                break;
                            case 1:
                                licenseResponseHandler.handleResponse(8119, responseData);
                                break;
                            case 3:
                                licenseCheckerCallback.applicationError(3);
                                break;
                            case 4:
                            case 5:
                            case 257:
                                licenseResponseHandler.handleResponse(2584, null);
                                break;
                            case 258:
                                licenseCheckerCallback.applicationError(1);
                                break;
                            case 259:
                                licenseCheckerCallback.applicationError(2);
                                break;
                            default:
                                licenseResponseHandler.denyAccess();
                                break;
                        }
                    }
                    // Reached after every path through verify, denials included, so each handled
                    // reply removes its check from the in-progress set.
                    LicenseChecker.removeCheck(licenseChecker, licenseResponseHandler);
                }
                return;
        }
    }
}
