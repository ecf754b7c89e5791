/*
 * Creates its client by reflection, sets it up once in the constructor, and forwards license
 * checks, disposal and log toggling to it. Results come back through Listener callbacks, and after
 * disposal the wrapper answers checks itself with an error status.
 */
package jp.co.cytatra.license_checker

import android.content.Context

class LicenseChecker(context: Context, publicKey: String, salt: ByteArray?) {

    private val client: Client
    /**
     * Set only by dispose; once true, checkLicense no longer reaches the client.
     */
    private var disposed: Boolean

    init {
        // The concrete client is loaded by name at runtime
        client =
            context.classLoader.loadClass("jp.co.cytatra.license_checker.LicenseCheckerV2\$Client")
                .getDeclaredConstructor().newInstance() as Client
        client.setup(context, publicKey, salt)
        disposed = false
    }

    fun checkLicense(listener: Listener) {
        if (disposed) {
            listener.applicationError(3)
            return
        }
        client.checkLicense(listener)
    }

    fun dispose() {
        // The guard makes repeated calls harmless, so the client is disposed at most once.
        if (!disposed) {
            client.dispose()
            disposed = true
        }
    }

    fun setEnableLog(enable: Boolean) {
        client.setEnableLog(enable)
    }

    interface Client {
        fun setup(context: Context, publicKey: String, salt: ByteArray?)
        fun checkLicense(listener: Listener)
        fun dispose()
        fun setEnableLog(enable: Boolean)
    }

    interface Listener {
        fun allow(status: Int): Unit

        fun dontAllow(status: Int): Unit

        fun applicationError(status: Int): Unit
    }
}
