/*
 * Runs SDK startup once per process by double-checked locking on the initialized flag, then logs
 * the elapsed milliseconds under LOG_TAG. The startup step is the replaceable initializer
 * function, which by default calls startSdk.
 */
package util2

import android.content.Context
import app.crypto2.StringFogHolder
import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import java.util.concurrent.atomic.AtomicBoolean

object SdkInitializer {
    @JvmField
    val LOG_TAG: String = StringFogHolder.Decryptor.decrypt(
        byteArrayOf(9, -99, 125, -12, -25, 21, -77, 109, 39, -113, 114, -18, -21, 41, -93, 77, 50, -110, 118, -3),
        byteArrayOf(70, -5, 27, -104, -114, 123, -42, 35)
    )

    @JvmField
    val initialized = AtomicBoolean(false)

    /**
     * This is volatile so that a replacement set from another thread is seen by initialize. It is
     * always passed the application context.
     */
    @Volatile
    @JvmField
    var initializer: (Context) -> Unit = { context ->
        startSdk(context)
    }

    @JvmStatic
    fun initialize(context: Context) {
        if (initialized.get()) {
            return
        }
        synchronized(initialized) {
            if (initialized.get()) {
                return
            }
            val start = System.currentTimeMillis()
            val appContext = context.applicationContext
            initializer(appContext)
            // The flag is set only after initializer returns, so if startup throws, the next
            // initialize call tries again.
            initialized.set(true)
            SdkDiagnosisManager.logSdk(
                LOG_TAG,
                "native initialize durationMs=${System.currentTimeMillis() - start}"
            )
        }
    }

    @JvmStatic
    fun startSdk(context: Context) {
        TmkOfflineSdk.initialize(context.applicationContext)
    }
}
