// Stand-in for the Google Play Licensing library's (LVL, not served by a public registry) AIDL
// interface com.android.vending.licensing.ILicenseResultListener: the licence server's one-way
// answer, transaction 1 (response code, signed data, signature).
package com.google.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicenseResultListener extends IInterface {
    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

    abstract class Stub extends Binder implements ILicenseResultListener {
        static final String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILicenseResultListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILicenseResultListener ? (ILicenseResultListener) local : new Proxy(binder);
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
            verifyLicense(data.readInt(), data.readString(), data.readString());
            return true;
        }

        static final class Proxy implements ILicenseResultListener {
            final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(responseCode);
                    data.writeString(signedData);
                    data.writeString(signature);
                    remote.transact(FIRST_CALL_TRANSACTION, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
