/*
 * Maps the helper's three outcomes to Listener calls with fixed statuses: allow(0), dontAllow(1)
 * or applicationError(1). Details are logged only while the client's logEnabled is set.
 */
package jp.co.cytatra.license_checker

import android.app.PendingIntent
import android.content.IntentSender
import android.util.Log
import licensing.ServiceCallback

class LicenseServiceCallback(private val client: LicenseCheckerV2.Client, private val listener: LicenseChecker.Listener) : ServiceCallback {

    override fun onPendingIntent(pendingIntent: PendingIntent) {
        try {
            if (client.logEnabled) Log.i("LicenseCheckerV2", "License Don't Allow")
            // Hands the pending intent back to the helper. The finally block reports dontAllow(1)
            // whether this succeeds or throws SendIntentException.
            client.mLicensingServiceHelper.processPendingIntent(pendingIntent)
        } catch (e: IntentSender.SendIntentException) {
        } finally {
            listener.dontAllow(1)
        }
    }

    override fun onAllow(payloadJson: String) {
        if (client.logEnabled) Log.i("LicenseCheckerV2", "License Allow")
        if (client.logEnabled) Log.i("LicenseCheckerV2", "PayloadJson: $payloadJson")
        listener.allow(0)
    }

    override fun onError(errorMessage: String) {
        if (client.logEnabled) Log.e("LicenseCheckerV2", "License Application Error")
        if (client.logEnabled) Log.e("LicenseCheckerV2", errorMessage)
        listener.applicationError(1)
    }

}
