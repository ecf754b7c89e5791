/*
 * Answers binder checkLicense calls with the subclass's checkLicense and writes the returned
 * Bundle after the no-exception marker that the proxy's readException expects.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service side of ILicensingService (its AIDL stub); a is the transaction code of its call.
 */
public abstract class b_2 extends Binder implements ILicensingService {
    public static final int a = IBinder.FIRST_CALL_TRANSACTION;

    public b_2() {
        // Registers this object under DESCRIPTOR, so a caller in the same process gets it back
        // from queryLocalInterface instead of a proxy.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != a) {
            return super.onTransact(code, data, reply, flags);
        }
        // A caller whose interface token differs is rejected here, before the package name is
        // read.
        data.enforceInterface(DESCRIPTOR);
        Bundle answer = checkLicense(data.readString());
        reply.writeNoException();
        reply.writeBundle(answer);
        return true;
    }
}
