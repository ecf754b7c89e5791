/*
 * Sends checkLicense across a binder. The interface token and package name go into a parcel, which
 * is sent under the stub's transaction code, and the Bundle in the reply is read back with this
 * class's loader.
 */
package com.android.vending.licensing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The client side of ILicensingService (its AIDL proxy) for a service in another process.
 */
public final class a_2 implements ILicensingService {
    private final IBinder remote;

    public a_2(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public Bundle checkLicense(String packageName) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(packageName);
            remote.transact(b_2.a, data, reply, 0);
            // Rethrows an exception the service side recorded in the reply, before any bundle is
            // read.
            reply.readException();
            return reply.readBundle(getClass().getClassLoader());
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
