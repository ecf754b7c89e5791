/*
 * Receives bind callbacks for the licensing service and passes the resulting interface to the
 * shared LicenseChecker. On connect it sets the checker's public service field, then calls
 * onConnected; on disconnect it only clears that field, without notifying the checker.
 */
package licensing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.android.vending.licensing.ILicensingService;

public final class LicensingServiceConnection implements ServiceConnection {

    /**
     * Checker whose service field both callbacks write.
     */
    public final LicenseChecker licenseChecker;

    public LicensingServiceConnection(LicenseChecker checker) {
        this.licenseChecker = checker;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        LicenseChecker checker = this.licenseChecker;
        // Value is not used.
        int stubValue = com.android.vending.licensing.b_2.a;
        ILicensingService service;
        if (binder == null) {
            // A null binder still reaches onConnected, with the checker's service set to null.
            service = null;
        } else {
            // Use the local interface if present, otherwise wrap the remote binder.
            IInterface localInterface = binder.queryLocalInterface("com.android.vending.licensing.ILicensingService");
            service = localInterface != null && localInterface instanceof ILicensingService
                    ? (ILicensingService) localInterface
                    : new com.android.vending.licensing.a_2(binder);
        }
        // Set before onConnected runs, so the field already holds the new service during that
        // call.
        checker.service = service;
        Log.d("LicensingServiceHelper", "Service connected");
        this.licenseChecker.onConnected();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.licenseChecker.service = null;
        Log.d("LicensingServiceHelper", "Service disconnected");
    }

}
