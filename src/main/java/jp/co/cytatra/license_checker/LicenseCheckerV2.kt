/*
 * Implements the Client contract on top of LicensingServiceHelper. The helper is built in setup
 * from the context and public key, so setup must run before the other methods touch the lateinit
 * fields. Results reach the caller through a LicenseServiceCallback, which reads this client's
 * helper and log flag.
 */
package jp.co.cytatra.license_checker

import android.content.Context
import android.os.Handler
import licensing.LicensingServiceHelper

class LicenseCheckerV2 private constructor() {
    class Client : LicenseChecker.Client {
        lateinit var mLicensingServiceHelper: LicensingServiceHelper
        lateinit var mContext: Context
        var logEnabled:Boolean = false

        companion object{
            fun startLicenseCheck(client:Client, listener:LicenseChecker.Listener){
                client.mLicensingServiceHelper.checkLicense(LicenseServiceCallback(client, listener))
            }
        }

        override fun setup(context: Context, publicKey: String, salt:ByteArray?): Unit {
            this.mContext = context
            mLicensingServiceHelper = LicensingServiceHelper(context, publicKey)
        }

        override fun checkLicense(listener: LicenseChecker.Listener) {
            // Posting to a Handler on the main looper starts the check on the main thread even
            // when called from another thread. The check always runs after this call returns.
            val handler = Handler(this.mContext.mainLooper)
            handler.post(Runnable { startLicenseCheck(this, listener) })
        }

        override fun dispose(): Unit {
            // Clearing the flag silences logging in callbacks that arrive after disposal, since
            // they read logEnabled.
            logEnabled = false
            mLicensingServiceHelper.dispose()
        }

        override fun setEnableLog(enable: Boolean) {
            this.logEnabled = enable
        }
    }
}
