package com.android.vending.licensing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Play's licensing service (AIDL interface) with the one call the licence checker makes.
 */
public interface ILicensingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

    /** Answer key of the paywall PendingIntent, given when the licence is refused. */
    String PAYWALL_INTENT = "PAYWALL_INTENT";
    /** Answer keys of the licence data and its base64 SHA1withRSA signature, given when it is granted. */
    String LICENSE_DATA = "LICENSE_DATA";
    String SIGNATURE = "SIGNATURE";

    Bundle checkLicense(String packageName) throws RemoteException;
}
