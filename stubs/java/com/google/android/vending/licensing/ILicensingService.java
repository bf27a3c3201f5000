// Stand-in for the Google Play Licensing library's (LVL, not served by a public registry) AIDL
// interface com.android.vending.licensing.ILicensingService: the Play Store's licence service,
// one-way transaction 1 (nonce, package name, result listener).
package com.google.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicensingService extends IInterface {
    void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ILicensingService {
        static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILicensingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILicensingService ? (ILicensingService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            checkLicense(data.readLong(), data.readString(), ILicenseResultListener.Stub.asInterface(data.readStrongBinder()));
            return true;
        }

        static final class Proxy implements ILicensingService {
            final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(nonce);
                    data.writeString(packageName);
                    data.writeStrongBinder(listener == null ? null : listener.asBinder());
                    remote.transact(FIRST_CALL_TRANSACTION, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
