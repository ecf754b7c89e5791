package licensing;

import android.app.PendingIntent;

/**
 * The answer to one licence check: a paywall to show, licence data that verified, or an error.
 */
public interface ServiceCallback {
    void onPendingIntent(PendingIntent pendingIntent);

    void onAllow(String payloadJson);

    void onError(String errorMessage);
}
