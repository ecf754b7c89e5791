/*
 * Owns one LicenseChecker and one connection for the app's package. For each checkLicense call it
 * decides whether to bind, to run queued checks at once, or to wait. bound records whether
 * bindService succeeded. dispose clears bound and the checker's service, so the next check binds
 * again.
 */
package licensing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Binds Play's licensing service and runs the app's licence checks through it.
 */
public final class LicensingServiceHelper {
    static final String SERVICE_ACTION = "com.android.vending.licensing.ILicensingService";
    static final String SERVICE_PACKAGE = "com.android.vending";

    private final Context context;
    private final LicenseChecker licenseChecker;
    private final LicensingServiceConnection connection;
    private boolean bound;

    public LicensingServiceHelper(Context context, String publicKey) {
        this.context = context;
        licenseChecker = new LicenseChecker(context.getPackageName(), publicKey);
        connection = new LicensingServiceConnection(licenseChecker);
    }

    /** The check runs once the service is connected; where none can be bound it fails at once. */
    public void checkLicense(ServiceCallback callback) {
        licenseChecker.add(callback);
        // Already bound: the checks run now if a service is set; otherwise the callback stays
        // queued until onConnected runs.
        if (bound) {
            if (licenseChecker.service != null) {
                licenseChecker.onConnected();
            }
            return;
        }
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // A refused bind flushes the queue with no service, so each waiting callback gets onError;
        // bound stays false, and the next call tries binding again.
        if (!bound) {
            licenseChecker.onConnected();
        }
    }

    public void processPendingIntent(PendingIntent pendingIntent) throws IntentSender.SendIntentException {
        context.startIntentSender(pendingIntent.getIntentSender(), null, 0, 0, 0);
    }

    public void dispose() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        licenseChecker.service = null;
    }
}
