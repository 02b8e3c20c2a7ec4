package co.rendania.translation

import app.cleanup.CrashReporter
import app.logging.AppLogger
import app.telemetry.CastTelemetryContext
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.stat.FTStatManager
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkDiagnosisLevel
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.config.TmkTranslationNetworkEnvironment
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** J12 diagnosis and J13 telemetry as an app starts them through TmkTranslationSDK. */
@RunWith(RobolectricTestRunner::class)
class DiagnosisJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * A getter, so each use asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun init(root: File, level: TmkDiagnosisLevel = TmkDiagnosisLevel.ESSENTIAL, encrypted: Boolean = false, audio: Boolean = false) =
        TmkTranslationSDK.init(
            app,
            TmkTransGlobalConfig.Builder()
                .setDiagnosisConfig(TmkDiagnosisConfig(true, level, root, audio))
                .setDiagnosisEncryptionEnabled(encrypted)
                .setNetworkEnvironment(TmkTranslationNetworkEnvironment.PRIVATE)
                .setNetworkBaseURL("http://127.0.0.1:9/")
                .build(),
        )

    /**
     * Polls for up to 10 s and idles the main looper each round, so callbacks posted to the main
     * thread can run; the final assert fails if the condition never held.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue(what())
    }

    /** Text of every file under [root], once the log writer has written [expected] or 5 s passed. */
    private fun logs(root: File, expected: String): String {
        var text = ""
        // Returns the last text read even when the expected line never appears, so the caller's
        // assert can print it.
        for (attempt in 1..50) {
            AppLogger.writer.awaitIdle(200)
            text = root.walk().filter { it.isFile }.joinToString("\n") { it.readText() }
            if (expected in text) break
            Thread.sleep(50)
        }
        return text
    }

    @Test
    fun initWritesTheStartupDnsReportAndPendingCrashRecords() {
        // A handler already set keeps the SDK's crash handler from ending the test JVM.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        val records = File(app.filesDir, CrashReporter.recordDir).apply { mkdirs() }
        // A record in the reporter's directory, named with its prefix, is picked up at init as a
        // pending crash, and its text ends up in the logs.
        File(records, CrashReporter.recordPrefix + "_1.txt").writeText("native abort at frame 7")
        val root = tmp.newFolder("diag")

        init(root)

        // The startup DNS report names the host of the configured base URL.
        val text = logs(root, "Current domain: 127.0.0.1")
        assertTrue(text, "Current domain: 127.0.0.1" in text)
        assertTrue(text, "native abort at frame 7" in text)
    }

    @Test
    fun encryptionWithoutAnyPublicKeyTurnsDiagnosisOff() {
        val root = tmp.newFolder("diag")
        init(root, encrypted = true)
        // With encryption on and no public key, diagnosis is switched off entirely: there is no
        // SDK log file and nothing is written under the root.
        assertFalse(SdkDiagnosisManager.isEnabled())
        assertNull(SdkDiagnosisManager.sdkLogFile())
        assertTrue(root.listFiles().isNullOrEmpty())
    }

    @Test
    fun channelCreationStartsItsWorkflowLogsAndDropsExpiredWorkflows() {
        val root = tmp.newFolder("diag")
        init(root, TmkDiagnosisLevel.STANDARD)
        val now = System.currentTimeMillis()
        // These directories are dated 3 days and 1 day back; only the older one is removed at
        // channel creation, so the age cutoff lies between them.
        val expired = File(root, "old_workflow").apply { mkdirs(); setLastModified(now - TimeUnit.DAYS.toMillis(3)) }
        val kept = File(root, "recent_workflow").apply { mkdirs(); setLastModified(now - TimeUnit.DAYS.toMillis(1)) }
        val config = TmkTransChannelConfig.Builder().setMode(TranslationMode.OFFLINE).build()

        TmkTranslationSDK.createTranslationChannel(config, TmkCreateChannelOptions(), object : CreateChannelCallback {
            override fun onSuccess(channel: TmkTranslationChannel) = Unit
            override fun onError(code: Int, e: Exception) = Unit
        }).cancel()
        AppLogger.writer.awaitIdle(2000)

        // The newest workflow exposes exactly these two shareable files in this order, and
        // creation adds five entries to the config's extraParams.
        assertEquals(listOf("network_status.log", "workflow.log"), SdkDiagnosisManager.latestWorkflowShareableFiles().map { it.name })
        assertEquals(5, config.extraParams.size)
        assertFalse(expired.exists())
        assertTrue(kept.exists())
    }

    @Test
    fun traceWithAudioCaptureKeepsThePushedAudioOfAJoinedChannel() {
        val root = tmp.newFolder("diag")
        init(root, TmkDiagnosisLevel.TRACE, audio = true)
        var channel: TmkTranslationChannel? = null
        var joined = false
        TmkTranslationSDK.createTranslationChannel(TmkTransChannelConfig.Builder().setSourceLang("en").setTargetLang("fr").build(), TmkCreateChannelOptions(), object : CreateChannelCallback {
            override fun onSuccess(created: TmkTranslationChannel) { channel = created }
            override fun onError(code: Int, e: Exception) = throw AssertionError("create failed $code ${e.message}")
        })
        until { channel != null }
        val response = TmkTranslationRoomDialogResponse("R-1", "11", "ct", "t", 60, "app", "sp",
            listOf(TmkTranslationRoomDialogResponse.TranslationItem("fr", "22")), TmkTranslationRoomDialogResponse.ApiKind.MONO_DIALOG)
        channel!!.joinRoom(response, onSuccess = { joined = true }, onError = { code, msg -> throw AssertionError("$code $msg") })
        until { joined }

        channel!!.pushAudio(ByteArray(640) { it.toByte() })
        AppLogger.writer.awaitIdle(2000)

        // The channel's workflow directory, or the root where the hidden extraParams keys of the launcher and the manager differ.
        val pcm = root.walk().single { it.extension == "pcm" }
        // The only .pcm file holds exactly the 640 bytes pushed, written unchanged.
        assertArrayEquals(ByteArray(640) { it.toByte() }, pcm.readBytes())
        channel!!.release()
    }

    @Test
    fun telemetrySessionReportsThroughTheTrackEventBridge() {
        init(tmp.newFolder("diag"))
        FTStatManager.sendStat()
        val guard = TmkTranslationSDK.getOrCreateLingCastTelemetry(CastTelemetryContext(orgId = "org-1"))
        // While a guard is live, getOrCreate returns it, yet every event below carries org-2, so
        // the later context is applied to the existing session.
        assertSame(guard, TmkTranslationSDK.getOrCreateLingCastTelemetry(CastTelemetryContext(orgId = "org-2")))

        guard.recordEventAt(durationMs = 120, success = false, roomNo = "", errorMessage = "refused", errorCode = 2002001)

        val events = FTStatManager.pending.map { it.third }
        assertTrue(events.isNotEmpty() && events.all { "org-2" in it.values })
        // The error is reported as code:<code>, message:<text>.
        assertTrue(events.any { "code:2002001, message:refused" in it.values })
        TmkTranslationSDK.endAndReleaseLingCastTelemetry()
        // After endAndRelease, a new guard is created; the last call releases it so that no
        // session outlives the test.
        assertNotSame(guard, TmkTranslationSDK.getOrCreateLingCastTelemetry(CastTelemetryContext()))
        TmkTranslationSDK.endAndReleaseLingCastTelemetry()
    }
}
