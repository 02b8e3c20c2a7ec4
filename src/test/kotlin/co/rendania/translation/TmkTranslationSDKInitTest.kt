/*
 * Robolectric tests for SDK init and for normalizeError. The first test builds a global config
 * with diagnosis enabled in a temporary folder, encryption off, a private network environment,
 * explicit base URLs and a 5-second timeout. It then checks that init stored the context, started
 * the diagnosis log in that folder, installed DiagnosisLogAdapter as the log forwarder, converted
 * the timeout to milliseconds and resolved both endpoints. The second test checks that an existing
 * SDK exception passes through unchanged, while other causes are wrapped under the fallback code
 * with their own code and message kept.
 */
package co.rendania.translation

import app.catalog.TimeoutConfig
import app.diagnosis2.DiagnosisLogAdapter
import app.privacy.LogForwarder
import app.logging.AppLogger
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.config.TmkTranslationNetworkEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TmkTranslationSDKInitTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun initStartsDiagnosisTimeoutAndEndpointsFromTheConfig() {
        val root = tmp.newFolder("diag")
        val config = TmkTransGlobalConfig.Builder()
            .setDiagnosisConfig(TmkDiagnosisConfig(enabled = true, rootDirectory = root))
            .setDiagnosisEncryptionEnabled(false)
            .setNetworkEnvironment(TmkTranslationNetworkEnvironment.PRIVATE)
            .setNetworkBaseURL("http://127.0.0.1:9/")
            .setOfflineModelBaseURL("http://127.0.0.1:9/models")
            .setNetworkTimeout(5)
            .build()

        TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), config)

        assertSame(RuntimeEnvironment.getApplication(), TmkTranslationSDK.getContext())
        // Waits up to 2000 for the logger's writer to go idle, so the log file length reflects
        // entries written during init.
        AppLogger.writer.awaitIdle(2000)
        val log = SdkDiagnosisManager.sdkLogFile()!!
        // Canonical paths are compared so that different spellings of the same folder still match.
        assertEquals(root.canonicalPath, log.parentFile!!.canonicalPath)
        assertTrue(log.length() > 0)
        assertSame(DiagnosisLogAdapter, LogForwarder.delegate)
        assertEquals(5_000L, TimeoutConfig.timeoutMillis)
        // The trailing slash of the configured base URL is dropped; the models URL is returned as
        // given.
        assertEquals("http://127.0.0.1:9", TmkTranslationSDK.resolvedNetworkBaseURL())
        assertEquals("http://127.0.0.1:9/models", TmkTranslationSDK.resolvedOfflineModelBaseURL())
        // A null result means no precondition blocks offline model downloads with this config.
        assertNull(TmkTranslationSDK.offlineModelDownloadPreconditionError())
    }

    @Test
    fun normalizeErrorKeepsSdkCodesAndRecordsOthersUnderTheFallback() {
        val sdk = TmkTranslationException(2001107, "timeout")
        // An SDK exception comes back as the same object with its own code 2001107, not 2001104.
        assertSame(sdk, TmkTranslationSDK.normalizeError(2001104, 2002005, "m", sdk))
        // With no cause, the first code becomes the error code, not the fallback.
        assertEquals(2001104, TmkTranslationSDK.normalizeError(2001104, 2002005, "m", null).errorCode)
        // A non-SDK cause puts the fallback 2002005 in errorCode and keeps 404 and the cause's
        // message as the actual values.
        val other = TmkTranslationSDK.normalizeError(404, 2002005, "m", IllegalStateException("x"))
        assertEquals(2002005, other.errorCode)
        assertEquals(404, other.actualErrorCode)
        assertEquals("x", other.actualErrorMessage)
    }
}
