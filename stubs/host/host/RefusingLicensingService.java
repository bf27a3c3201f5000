/*
 * Host stand-in for Google Play's licence server (the Play Store's licensing service): it refuses
 * every check, answering NOT_LICENSED (1) with no signed data and no signature. It holds no key and
 * signs nothing. Like the real one-way call from another process, the answer comes later (posted to
 * the main looper), not inside checkLicense. Tests bind it with
 * shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, new RefusingLicensingService()).
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.vending.licensing.ILicenseResultListener;
import com.google.android.vending.licensing.ILicensingService;

public final class RefusingLicensingService extends ILicensingService.Stub {
    @Override
    public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                listener.verifyLicense(1, "", "");
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
