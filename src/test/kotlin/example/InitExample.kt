/*
 * Runs the SDK's init as an app would. Diagnosis logging goes unencrypted into a fresh temp
 * directory, the environment is PRIVATE with a local base URL, and the timeout is 10 s. The test
 * then prints the SDK version, the resolved base URL, whether offline model downloads are allowed,
 * and the SDK log. It asserts nothing; its output is for reading.
 */
package example

import app.logging.AppLogger
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.config.TmkTranslationNetworkEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files

/** The SDK's init as an app calls it; Robolectric stands for the Android host. */
@RunWith(RobolectricTestRunner::class)
class InitExample {
    @Test
    fun run() {
        val root = Files.createTempDirectory("tmk-diagnosis").toFile()
        val config = TmkTransGlobalConfig.Builder()
            .setDiagnosisConfig(TmkDiagnosisConfig(enabled = true, rootDirectory = root))
            .setDiagnosisEncryptionEnabled(false)
            .setNetworkEnvironment(TmkTranslationNetworkEnvironment.PRIVATE)
            .setNetworkBaseURL("http://127.0.0.1:8080")
            .setNetworkTimeout(10)
            .build()

        TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), config)

        // Waits for the log writer to go idle, with 2000 as the limit, before the log file is
        // read.
        AppLogger.writer.awaitIdle(2000)
        val log = SdkDiagnosisManager.sdkLogFile()
        println("SDK version:               ${TmkTranslationSDK.getSdkVersion()}")
        println("resolvedNetworkBaseURL():  ${TmkTranslationSDK.resolvedNetworkBaseURL()}")
        // A null precondition error means downloads are allowed; otherwise its code and message
        // are printed.
        println("offline model download:    ${TmkTranslationSDK.offlineModelDownloadPreconditionError()?.let { "blocked [${it.errorCode}] ${it.message}" } ?: "allowed"}")
        // log is null when there is no SDK log file, and the size then prints as 0.
        println("SDK log:                   ${log?.path} (${log?.length() ?: 0} bytes)")
        log?.readLines()?.forEach { println("  | $it") }
    }
}
