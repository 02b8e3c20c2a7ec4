/*
 * Records on-device diagnostic logs for the SDK and sends each message to the right file. init
 * reads the diagnosis config and may build an encryption context through DiagnosisRecipients. It
 * then fixes a root directory, installs crash reporting, starts a background storage trim and
 * writes a one-time session header. Every log call writes a masked copy of the message to logcat
 * when console output is on. LogFilter then decides whether it goes to the SDK log under rootDir,
 * to the workflow directory bound through bindLingCastWorkflow, or to paths passed per call in
 * extraParams. All file output funnels into appendLine, which uses pooled AppenderPool appenders
 * when an encryption context exists and AppLogger.writer otherwise. Readers such as sdkLogFile
 * flush pending and buffered writes before they look at files.
 */
package co.rendania.offlinesdk.diagnosis

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import app.cleanup.CrashReporter
import app.cleanup.DirModifiedComparator
import app.cleanup.FileDeletionOrder
import app.cleanup.LogFilter
import app.cleanup.PendingLogWrites
import app.cleanup.SensitiveMasker
import app.cleanup.RetentionFilter
import app.cleanup.FilterResult
import app.crypto.AppenderPool
import app.crypto.DiagnosisRecipients
import crypto.EmbeddedKeys
import crypto.EncryptedFileSuffixResolver
import app.crypto.RegisteredOutputStream
import app.crypto2.StringFogHolder
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkDiagnosisLevel
import app.logging.AppLogger
import app.logging.LogFileStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object SdkDiagnosisManager {
    data class WorkflowContext(
        val workflowId: String,
        val channelId: String,
        val rootDir: String,
        val workflowLogPath: String,
        val networkLogPath: String,
    )

    /**
     * Directory name placed under context.filesDir by init when the config gives no rootDirectory.
     */
    private val defaultRootDirName = StringFogHolder.impl.decrypt(
        byteArrayOf(-45, -112, 55, 29, -118, -31, 52, 66, -50, -101, 47, 43, -99),
        byteArrayOf(-96, -12, 92, 66, -18, -120, 85, 37),
    )
    /**
     * Subdirectory of the root that holds the two files returned by agoraRtcLogFile and
     * agoraRtmLogFile. Directory listings for sharing, retention and storage trimming skip it, so
     * it is never treated as a workflow directory.
     */
    private val agoraLogDirName: String = StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())
    private val agoraRtcLogFileName: String = StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())
    private val agoraRtmLogFileName: String = StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())
    /**
     * File name under rootDir for SDK-level lines. When encryption is on, sdkLogFile also looks
     * for this name with the encrypted suffix.
     */
    @JvmField val SDK_LOG_FILE = StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())
    /**
     * Default workflow log name. bindLingCastWorkflow falls back to it for a blank name, and
     * clearLingCastWorkflow restores it.
     */
    @JvmField val WORKFLOW_LOG_FILE = StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())
    /**
     * Name of the network log inside the bound workflow directory. logLingCast (KEEP results),
     * logLingCastNetwork, logAgoraAudioLoss and logDiagnosisNetwork write to it.
     */
    @JvmField val NETWORK_LOG_FILE = StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())
    /**
     * File under rootDir that persistCrashRecord appends to and rotates.
     */
    internal val CRASH_LOG_FILE = StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())
    /**
     * Timestamp pattern for the initialized_at header line, formatted in the device's default
     * locale.
     */
    val dateFormat: SimpleDateFormat = SimpleDateFormat(
        StringFogHolder.impl.decrypt(
            byteArrayOf(2, 120, -128, -119, 79, -42, -112, -26, 31, 101, -39, -72, 42, -95, -80, -90, 65, 114, -118, -34, 49, -56, -114),
            byteArrayOf(123, 1, -7, -16, 98, -101, -35, -53),
        ),
        Locale.getDefault(),
    )
    /**
     * Pattern for the session name embedded in the sdk_session_id header value.
     */
    val dirFormat = SimpleDateFormat(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()), Locale.getDefault())
    /**
     * Keys looked up in the extraParams maps that callers pass in. Each lookup uses `as? String`,
     * so an entry that is missing or is not a String is treated as absent.
     */
    @JvmField val EXTRA_WORKFLOW_ID = StringFogHolder.impl.decrypt(
        byteArrayOf(44, -111, 79, -13, 100, -72, 15, 88, 59, -89, 89, -5, 120, -68, 26, 93, 39, -113, 113, -3, 110),
        byteArrayOf(72, -8, 46, -108, 10, -41, 124, 49),
    )
    /**
     * Directory used by workflowDir and createAudioDumpStream. createAudioDumpStream returns null
     * without it.
     */
    @JvmField val EXTRA_WORKFLOW_DIR = StringFogHolder.impl.decrypt(
        byteArrayOf(-20, 51, 106, 49, -97, 77, -92, 113, -5, 5, 124, 57, -125, 73, -79, 116, -25, 45, 84, 50, -104, 80),
        byteArrayOf(-120, 90, 11, 86, -15, 34, -41, 24),
    )
    /**
     * Path that receives MASKED lines from logWorkflow and every line from logWorkflowEvent.
     */
    @JvmField val EXTRA_WORKFLOW_LOG = StringFogHolder.impl.decrypt(
        byteArrayOf(81, 5, -42, 42, -77, 84, 123, -4, 70, 51, -64, 34, -81, 80, 110, -7, 90, 27, -24, 33, -78, 92),
        byteArrayOf(53, 108, -73, 77, -35, 59, 8, -107),
    )
    /**
     * Path that receives KEEP lines from logWorkflow and every line that passes the filter in
     * logNetwork.
     */
    @JvmField val EXTRA_NETWORK_LOG = StringFogHolder.impl.decrypt(
        byteArrayOf(38, -65, 88, 58, -126, 95, -43, 45, 49, -119, 87, 56, -104, 71, -55, 54, 41, -119, 85, 50, -117),
        byteArrayOf(66, -42, 57, 93, -20, 48, -90, 68),
    )
    @JvmField val EXTRA_CHANNEL_ID = StringFogHolder.impl.decrypt(
        byteArrayOf(-98, -1, 106, 104, -24, 107, 56, -91, -119, -55, 104, 103, -25, 106, 37, -87, -106, -55, 98, 107),
        byteArrayOf(-6, -106, 11, 15, -122, 4, 75, -52),
    )
    /**
     * An empty value turns off all SDK-log and crash-log writes. init sets it, and also clears it
     * when logging is disabled or encryption setup fails.
     */
    @Volatile private var rootDir: String = ""
    @Volatile private var appContext: Context? = null
    /**
     * Starts as true, so logWorkflow, logNetwork and logWorkflowEvent already write to extraParams
     * paths before init runs.
     */
    @Volatile private var enabled = true
    /**
     * Drives LogFilter classification, the audio-loss threshold, the audio-capture gate and
     * workflow retention.
     */
    @Volatile private var level = TmkDiagnosisLevel.ESSENTIAL
    @Volatile private var audioCaptureEnabled = false
    @Volatile private var consoleEnabled = true
    /**
     * An empty value means no workflow is bound. logLingCast and the network variants then write
     * only to logcat, or fall back to the SDK log in logDiagnosisNetwork.
     */
    @Volatile private var lingCastWorkflowDir: String = ""
    @Volatile private var lingCastWorkflowLogFileName: String = StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())
    /**
     * When this is non-null, appendLine, touch, persistCrashRecord and the audio paths write
     * through AppenderPool instead of plain files.
     */
    @Volatile private var encryptionContext: DiagnosisRecipients? = null
    /**
     * Set while a trim thread runs, so init never starts two trims at once.
     */
    private val storageTrimRunning = AtomicBoolean(false)
    /**
     * Flips once per process, so the session header is written only by the first enabled init
     * whose encryption setup succeeds.
     */
    private val sessionStarted = AtomicBoolean(false)
    /**
     * Serialises only the plain-text crash append together with its rotation. Other writes go
     * through AppenderPool or AppLogger.
     */
    private val fileLock = Any()

    /**
     * Can be called more than once. Each call re-reads the config and clears the appender pool,
     * but it writes the header at most once per process.
     */
    fun init(
        context: Context,
        enabled: Boolean = true,
        consoleEnabled: Boolean = true,
        diagnosisConfig: TmkDiagnosisConfig = TmkDiagnosisConfig(enabled = enabled),
        sdkVersion: String = StringFogHolder.impl.decrypt(
            byteArrayOf(119, 16, 89, -120, -111, -57, -82),
            byteArrayOf(2, 126, 50, -26, -2, -80, -64, -108),
        ),
        appVersion: String = StringFogHolder.impl.decrypt(
            byteArrayOf(73, 10, -114, 24, -123, 45, -29),
            byteArrayOf(60, 100, -27, 118, -22, 90, -115, 127),
        ),
        serviceEnvironment: String = StringFogHolder.impl.decrypt(
            byteArrayOf(-27, -114, 127, -53, 49, 102, 67),
            byteArrayOf(-112, -32, 20, -91, 94, 17, 45, 120),
        ),
        encryptionEnabled: Boolean = true,
        hostPublicKey: String? = null,
    ) {
        // Level, capture and console settings are stored before the enabled check, so even a
        // disabled init updates them.
        this.enabled = diagnosisConfig.enabled
        this.level = diagnosisConfig.level
        this.audioCaptureEnabled = diagnosisConfig.audioCaptureEnabled
        // AppLogger trimming is on only at ESSENTIAL level. Every other level turns it off.
        AppLogger.writer.trimEnabled.set(diagnosisConfig.level == TmkDiagnosisLevel.ESSENTIAL)
        this.consoleEnabled = consoleEnabled
        this.appContext = context.applicationContext
        // Empties the pool before the encryption context may change. Later writes get appenders
        // again through openIfNeeded.
        AppenderPool.clear()
        // Disabled: clearing rootDir and the context makes every SDK-log and crash write return
        // early. No crash reporter, trim or header is started.
        if (!this.enabled) {
            rootDir = ""
            encryptionContext = null
            return
        }
        // Builds the recipient setup from sdkVersion, the default chunk size, the optional
        // hostPublicKey and the embedded default key.
        val resolvedEncryptionContext = if (encryptionEnabled) {
            val setup = DiagnosisRecipients.create(
                sdkVersion,
                DiagnosisRecipients.DEFAULT_CHUNK_SIZE,
                hostPublicKey,
                EmbeddedKeys.defaultKey,
            )
            // Each recipient name goes straight to Log.w, whatever the consoleEnabled setting.
            setup.recipientNames.forEach { recipient ->
                Log.w(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(55, -100, -124, 26, 103, 14, -52, -59, 11, -117, -122, 45, 67, 14, -59, -54, 3, -99, -99),
                        byteArrayOf(100, -8, -17, 94, 14, 111, -85, -85),
                    ),
                    recipient,
                )
            }
            // If the setup yields no config, init does not fall back to plain text. It logs an
            // error and turns diagnosis logging off; `return` leaves init, so the assignments
            // below never run.
            setup.config ?: run {
                Log.e(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(107, -103, 107, 3, -15, 28, 114, 28, 87, -114, 105, 52, -43, 28, 123, 19, 95, -104, 114),
                        byteArrayOf(56, -3, 0, 71, -104, 125, 21, 114),
                    ),
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(
                            122, 73, 64, 76, -116, 40, -118, 6, 109, 0, 68, 69, -127, 53, -128, 31,
                            106, 73, 78, 69, -62, 50, -105, 14, 104, 65, 72, 71, -125, 37, -107, 10,
                            50, 0, 69, 66, -111, 38, -101, 3, 119, 78, 70, 11, -122, 46, -118, 4,
                            62, 76, 78, 76, -123, 46, -105, 8,
                        ),
                        byteArrayOf(30, 32, 33, 43, -30, 71, -7, 111),
                    ),
                )
                // Turns logging off and clears rootDir, so logSdk and persistCrashRecord write
                // nothing afterwards.
                this.enabled = false
                rootDir = ""
                return
            }
        } else {
            null
        }
        // Stored only after setup succeeded, or as null when encryption was not requested.
        encryptionContext = resolvedEncryptionContext
        // Uses the configured directory if one is given, otherwise filesDir plus the default name.
        // ensureDir creates the directory if needed and returns its absolute path.
        rootDir = ensureDir(diagnosisConfig.rootDirectory?.absolutePath ?: File(context.filesDir, defaultRootDirName).absolutePath)
        CrashReporter.install(context.applicationContext)
        // The trim runs on its own daemon thread, so init does not wait for file deletion.
        scheduleStorageTrim(File(rootDir))
        // compareAndSet lets only the first caller through, even if two threads call init at the
        // same time.
        if (sessionStarted.compareAndSet(false, true)) {
            val fog = StringFogHolder.impl
            val now = System.currentTimeMillis()
            val sessionName = dirFormat.format(Date(now))
            // Gives "sdk_", the dirFormat text, "_" and the first six characters of a random UUID,
            // for example sdk_<stamp>_3f2a9c.
            val sessionId = "sdk_${sessionName}_${UUID.randomUUID().toString().take(6)}"
            // Header lines go through logSdk, so they pass the same LogFilter check as any other
            // SDK line before they reach the file.
            logSdk(
                fog.decrypt(byteArrayOf(), byteArrayOf(106, -40, 54, 42, 13, 48, 102, -53)),
                fog.decrypt(
                    byteArrayOf(-20, -46, 53, 69, 5, 41, 13, -67, -102, -49, 91, 61, 107, 90, 23, -74, -97, -49, 91, 44, 121, 91, 10, -39, -20, -46, 53, 69, 5),
                    byteArrayOf(-47, -17, 8, 120, 56, 9, 94, -7),
                ),
            )
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf(51, -118, 28, 11, 96, -14, 100, 11)), "sdk_session_id=$sessionId")
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf(6, 47, -11, -48, -92, 8, 25, 50)), "sdk_version=$sdkVersion")
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf(79, 70, 91, -67, -10, -78, 98, 83)), "app_version=$appVersion")
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf(-121, -37, 81, -55, -81, -82, 23, -118)), "log_encrypted=${encryptionContext != null}")
            // The recipients line is written only when an encryption context exists.
            encryptionContext?.let { ctx ->
                logSdk(
                    fog.decrypt(byteArrayOf(), byteArrayOf()),
                    "log_recipients=${ctx.recipients.joinToString(fog.decrypt(byteArrayOf(), byteArrayOf()))}",
                )
            }
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "device_model=${Build.MODEL}")
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "manufacturer=${Build.MANUFACTURER}")
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "os_version=Android ${Build.VERSION.RELEASE}")
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "api_level=${Build.VERSION.SDK_INT}")
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "service_environment=$serviceEnvironment")
            // Takes the first supported ABI, or an empty string if the list is empty.
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "cpu_architecture=${Build.SUPPORTED_ABIS.firstOrNull().orEmpty()}")
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "process_name=${context.packageName}")
            // runCatching makes a failing label lookup write the fixed fallback text instead of
            // aborting init.
            logSdk(
                fog.decrypt(byteArrayOf(), byteArrayOf()),
                "app_name=${
                    runCatching { context.applicationInfo.loadLabel(context.packageManager).toString() }
                        .getOrDefault(
                            fog.decrypt(
                                byteArrayOf(17, -58, 92, 113, 9, 66, -2),
                                byteArrayOf(100, -88, 55, 31, 102, 53, -112, -71),
                            ),
                        )
                }",
            )
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "network_type=${currentNetworkType()}")
            // Records the diagnosis level in lowercase and whether audio capture is active.
            logDiagnosisSummary()
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "log_root_dir=$rootDir")
            // Formats the same `now` used for the session name, so the session id and the
            // initialized_at line agree.
            logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "initialized_at=${dateFormat.format(Date(now))}")
            logSdk(
                fog.decrypt(byteArrayOf(), byteArrayOf()),
                fog.decrypt(
                    byteArrayOf(-22, 24, 72, -79, -8, 1, 35, -87, -100, 5, 38, -55, -106, 114, 57, -94, -103, 5, 39, -55, -124, 101, 41, -51, -22, 24, 72, -79, -8),
                    byteArrayOf(-41, 37, 117, -116, -59, 33, 112, -19),
                ),
            )
        }
    }

    /**
     * Binds the directory used by logLingCast and related methods. Passing null or a blank path
     * unbinds it.
     */
    fun bindLingCastWorkflow(dirPath: String?, logFileName: String? = null) {
        // Trims whitespace and trailing slashes, for example " /data/w/ " becomes "/data/w".
        lingCastWorkflowDir = dirPath?.trim().orEmpty().trimEnd('/')
        val target = logFileName?.trim()
        lingCastWorkflowLogFileName = if (target.isNullOrEmpty()) WORKFLOW_LOG_FILE else target
    }

    /**
     * Flushes encrypted appenders first, so buffered lines reach the old workflow files before the
     * directory is forgotten.
     */
    fun clearLingCastWorkflow() {
        flushPendingWrites()
        lingCastWorkflowDir = ""
        lingCastWorkflowLogFileName = WORKFLOW_LOG_FILE
    }

    /**
     * The logcat text can differ from the file text through consoleMessage. Both are masked by
     * formatMessage.
     */
    fun logSdk(tag: String, message: String, level: Char = 'I', throwable: Throwable? = null, consoleMessage: String? = null) {
        val formatted = formatMessage(message, throwable)
        logToLogcat(tag, formatMessage(consoleMessage ?: message, throwable), level, throwable)
        // Writing to the file needs both the enabled flag and a non-empty rootDir.
        if (enabled && rootDir.isNotEmpty()) {
            // The SDK-log line is written only when LogFilter.matchesBlockedTerm(tag, formatted)
            // returns true. Warning and error lines are flushed at once.
            if (LogFilter.matchesBlockedTerm(tag, formatted)) {
                val sdkFile = File(rootDir, SDK_LOG_FILE)
                appendLine(sdkFile, formatLine(level, tag, formatted), isWarnOrError(level))
            }
        }
    }

    /**
     * Returns true only after the record was written and synced. It returns false when logging is
     * disabled, rootDir is blank, no appender can be opened, or anything throws.
     */
    internal fun persistCrashRecord(record: String): Boolean {
        if (!enabled || rootDir.isBlank()) return false
        // Masks the record before either write path sees it.
        val payload = SensitiveMasker.mask(record)
        val file = File(rootDir, CRASH_LOG_FILE)
        return try {
            when (val ctx = encryptionContext) {
                // Holding fileLock keeps concurrent crash appends from interleaving with each
                // other and with the rename in rotateLogFile.
                null -> synchronized(fileLock) {
                    file.parentFile?.mkdirs()
                    // Adds a newline only when the record lacks one, so records stay one per line
                    // without blank lines between them.
                    val data = (payload + if (payload.endsWith('\n')) "" else "\n").toByteArray()
                    // Rotates first, with the size of the pending bytes, so one file never grows
                    // past the 20 MiB limit by this write.
                    rotateLogFile(file, data.size.toLong())
                    FileOutputStream(file, true).use { output ->
                        output.write(data)
                        output.flush()
                        // fd.sync forces the bytes to storage, so the record survives an immediate
                        // process death.
                        output.fd.sync()
                    }
                }
                else -> {
                    // The encrypted crash appender is requested with 20 MiB and 9, unlike the 10
                    // MiB and 3 used by appendLine. A null appender means failure.
                    val appender = AppenderPool.openIfNeeded(file, ctx, 20L * 1024 * 1024, 9) ?: return false
                    appender.writeString(payload + if (payload.endsWith('\n')) "" else "\n")
                    // Syncs to disk before reporting success, matching the plain path.
                    appender.syncToDisk()
                }
            }
            true
        } catch (error: Throwable) {
            Log.w(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-111, 126, 94, 49, 41, -89, 104, 124, -83, 105, 92, 6, 13, -89, 97, 115, -91, 127, 71),
                    byteArrayOf(-62, 26, 53, 117, 64, -58, 15, 18),
                ),
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-57, 111, -31, 102, -110, 29, -120, 76, -59, 107, -32, 125, -87, 11, -97, 96, -59, 110, -77, 115, -102, 7, -112, 106, -45),
                    byteArrayOf(-73, 10, -109, 21, -5, 110, -4, 15),
                ),
                error,
            )
            false
        }
    }

    /**
     * Always writes to logcat. A file write needs logging enabled and a bound workflow directory,
     * and LogFilter.classify then picks the target.
     */
    fun logLingCast(tag: String, message: String, level: Char = 'I', throwable: Throwable? = null) {
        val formatted = formatMessage(message, throwable)
        logToLogcat(tag, formatted, level, throwable)
        // Returns before any classification, so a disabled manager only writes to logcat.
        if (!enabled) return
        val workflowFile = if (lingCastWorkflowDir.isEmpty()) null else File(lingCastWorkflowDir, lingCastWorkflowLogFileName)
        val target = workflowFile ?: return
        // MASKED goes to the workflow log with a tag prefix, KEEP goes to the network log without
        // a tag, and DROP goes nowhere.
        when (LogFilter.classify(this.level, tag, formatted, level)) {
            FilterResult.MASKED -> appendLine(target, formatWorkflowLine(tag, formatted, level), isWarnOrError(level))
            FilterResult.KEEP -> {
                val networkFile = if (lingCastWorkflowDir.isEmpty()) null else File(lingCastWorkflowDir, NETWORK_LOG_FILE)
                // This path uses the same directory check as workflowFile above, with the network
                // log name.
                appendLine(networkFile!!, formatNetworkWorkflowLine(formatted), isWarnOrError(level))
            }
            FilterResult.DROP -> Unit
        }
    }

    /**
     * Sends network text to the bound workflow's network log after LogFilter.shouldLog approves
     * it. There is no rootDir fallback.
     */
    fun logLingCastNetwork(message: String, level: Char = 'I', throwable: Throwable? = null) {
        val formatted = formatMessage(message, throwable)
        logToLogcat(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(63, -76, -82, -28, -127, -27, 74, -55)), formatted, level, throwable)
        if (!enabled || !LogFilter.shouldLog(this.level, formatted)) return
        val workflowFile = if (lingCastWorkflowDir.isEmpty()) null else File(lingCastWorkflowDir, NETWORK_LOG_FILE)
        when {
            workflowFile != null -> appendLine(workflowFile, formatNetworkWorkflowLine(formatted), isWarnOrError(level))
        }
    }

    /**
     * Writes nothing to logcat and only writes the file when a workflow is bound. Lines are not
     * flushed at once.
     */
    fun logAgoraAudioLoss(direction: String, lossRate: Int, uid: Int? = null) {
        if (!enabled) return
        // At ESSENTIAL, losses under 10 percent are skipped: 9 is dropped and 10 is kept. Other
        // levels keep every value.
        if (level == TmkDiagnosisLevel.ESSENTIAL && lossRate < 10) return
        // Builds direction, a fixed separator, an optional " uid=N" and then " loss=N%", for
        // example "... uid=42 loss=12%".
        val message = buildString {
            append(direction)
            append(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-81, -60, -77, 43, -98, 105, -99, -8)))
            uid?.let { append(" uid=").append(it) }
            append(" loss=").append(lossRate).append('%')
        }
        val workflowFile = if (lingCastWorkflowDir.isEmpty()) null else File(lingCastWorkflowDir, NETWORK_LOG_FILE)
        when {
            workflowFile != null -> appendLine(workflowFile, formatNetworkWorkflowLine(message))
        }
    }

    /**
     * Writes to the bound workflow's network log. When no workflow is bound, it falls back to the
     * SDK log under rootDir.
     */
    fun logDiagnosisNetwork(message: String, level: Char = 'I', throwable: Throwable? = null) {
        val formatted = formatMessage(message, throwable)
        logToLogcat(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(78, -78, -93, 1, 94, 15, -36, 98)), formatted, level, throwable)
        if (!enabled) return
        val workflowFile = if (lingCastWorkflowDir.isEmpty()) null else File(lingCastWorkflowDir, NETWORK_LOG_FILE)
        // `when` takes only the first branch that matches. If a workflow is bound but shouldLog
        // rejects the line, the SDK-log fallback is not tried.
        when {
            workflowFile != null -> if (LogFilter.shouldLog(this.level, formatted)) {
                appendLine(workflowFile, formatNetworkWorkflowLine(formatted), isWarnOrError(level))
            }
            // The fallback writes only when matchesBlockedTerm returns true for the fixed tag,
            // mirroring logSdk.
            rootDir.isNotEmpty() -> if (LogFilter.matchesBlockedTerm(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(123, -86, 89, -53, 80, -118, 125, -117)), formatted)) {
                val sdkFile = File(rootDir, SDK_LOG_FILE)
                appendLine(
                    sdkFile,
                    formatLine(
                        level,
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(-100, 15, -100, -114, -30, -46, -98),
                            byteArrayOf(-46, 106, -24, -7, -115, -96, -11, 31),
                        ),
                        formatted,
                    ),
                    isWarnOrError(level),
                )
            }
        }
    }

    /**
     * Level shortcuts that all go through logLingCast, so they need a bound workflow to reach a
     * file.
     */
    fun d(tag: String, message: String) = logLingCast(tag, message, 'D')
    fun i(tag: String, message: String) = logLingCast(tag, message, 'I')
    fun w(tag: String, message: String, throwable: Throwable? = null) = logLingCast(tag, message, 'W', throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = logLingCast(tag, message, 'E', throwable)
    /**
     * Returns the default name, not the name currently bound by bindLingCastWorkflow.
     */
    fun workflowLogName(): String = WORKFLOW_LOG_FILE

    /**
     * Takes its paths from extraParams on each call instead of the bound workflow, so several
     * workflows can log at once.
     */
    fun logWorkflow(extraParams: Map<String, Any>, tag: String, message: String, level: Char = 'I', throwable: Throwable? = null) {
        val formatted = formatMessage(message, throwable)
        logToLogcat(tag, formatted, level, throwable)
        if (!enabled) return
        // Uses the same three-way classification as logLingCast. A target path missing from
        // extraParams silently skips the write.
        when (LogFilter.classify(this.level, tag, formatted, level)) {
            FilterResult.MASKED -> (extraParams[EXTRA_WORKFLOW_LOG] as? String)?.let { appendLine(File(it), formatWorkflowLine(tag, formatted, level), isWarnOrError(level)) }
            FilterResult.KEEP -> (extraParams[EXTRA_NETWORK_LOG] as? String)?.let { appendLine(File(it), formatNetworkWorkflowLine(formatted), isWarnOrError(level)) }
            FilterResult.DROP -> Unit
        }
    }

    /**
     * The filter check runs before the lookup, so a rejected line never touches extraParams.
     */
    fun logNetwork(extraParams: Map<String, Any>, message: String, level: Char = 'I', throwable: Throwable? = null) {
        val formatted = formatMessage(message, throwable)
        logToLogcat(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(87, -123, 24, 12, -33, 85, -113, -24)), formatted, level, throwable)
        if (!enabled || !LogFilter.shouldLog(this.level, formatted)) return
        (extraParams[EXTRA_NETWORK_LOG] as? String)?.let { appendLine(File(it), formatNetworkWorkflowLine(formatted), isWarnOrError(level)) }
    }

    /**
     * The jsonLine is written as given, without formatMessage masking. It always reaches logcat.
     */
    fun logSdkEvent(tag: String, jsonLine: String, level: Char = 'I') {
        logToLogcat(tag, jsonLine, level, null)
        // Lines containing either of two fixed substrings stay in logcat and are kept out of the
        // SDK log.
        if (jsonLine.contains(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(104, -98, -102, 72, 115, -87, 73, 19, 104, -119, -125, 66, 112, -13, 8, 91, 47, -102, -104, 72, 51),
                    byteArrayOf(74, -5, -20, 45, 29, -35, 107, 41),
                ),
            )
        ) return
        if (jsonLine.contains(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-1, 11, 113, -64, -12, -128, 34, -17, -1, 13, 111, -60, -12, -102, 101, -71, -13, 4, 104, -52, -12, -38),
                    byteArrayOf(-35, 110, 7, -91, -102, -12, 0, -43),
                ),
            )
        ) return
        // The enabled and rootDir checks come after the substring checks, so excluded lines return
        // the same way in every state.
        if (!enabled || rootDir.isEmpty()) return
        val sdkFile = File(rootDir, SDK_LOG_FILE)
        appendLine(sdkFile, formatLine(level, tag, jsonLine), isWarnOrError(level))
    }

    /**
     * No masking and no LogFilter check. Every line is written when logging is enabled and the
     * path is present.
     */
    fun logWorkflowEvent(extraParams: Map<String, Any>, tag: String, jsonLine: String, level: Char = 'I') {
        logToLogcat(tag, jsonLine, level, null)
        if (!enabled) return
        (extraParams[EXTRA_WORKFLOW_LOG] as? String)?.let { appendLine(File(it), formatWorkflowLine(tag, jsonLine, level), isWarnOrError(level)) }
    }

    /**
     * Overload with no tag: the message is only wrapped in AppLogger's default-tag format.
     */
    fun formatWorkflowLine(message: String): String = AppLogger.formatWithDefaultTag(message)

    fun formatWorkflowLine(tag: String, message: String, level: Char = 'I'): String {
        // A message that already starts with the fixed marker is written without an added prefix.
        if (message.trimStart().startsWith(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(18, -17, 43, 14, 54, -29, -108, -30)))) return AppLogger.formatWithDefaultTag(message)
        // LogFilter.selectTag picks the prefix from level, message and tag. It is joined to the
        // message with one space.
        val prefix = LogFilter.selectTag(level, message, tag)
        return AppLogger.formatWithDefaultTag("$prefix $message")
    }

    fun formatNetworkWorkflowLine(message: String): String {
        val normalized = if (message.trimStart().startsWith(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-21, -4, 52, -106, -113, -49, 98, -88)))) message else "$message"
        return AppLogger.formatWithDefaultTag(normalized)
    }

    /**
     * Falls back to rootDir when the key is missing, and that can be an empty string before init
     * or while disabled.
     */
    fun workflowDir(extraParams: Map<String, Any>): String = extraParams[EXTRA_WORKFLOW_DIR] as? String ?: rootDir

    /**
     * Returns null when audio capture is off, when no workflow directory is given, when no
     * encrypted appender opens, or when any exception occurs.
     */
    fun createAudioDumpStream(extraParams: Map<String, Any>, fileName: String, sampleRate: Int = 0, channelNum: Int = 0): OutputStream? {
        if (!isAudioCaptureEnabled()) return null
        val dir = extraParams[EXTRA_WORKFLOW_DIR] as? String ?: return null
        return try {
            val target = File(dir, fileName)
            target.parentFile?.mkdirs()
            val ctx = encryptionContext
            val appender = ctx?.let {
                // The `return null` inside let leaves createAudioDumpStream itself, not just the
                // lambda.
                AppenderPool.openIfNeeded(target, it, AppenderPool.AUDIO_BUFFER_SIZE) ?: return null
            }
            appender?.openIfNeeded()
            val stream: OutputStream = appender?.let { RegisteredOutputStream(it) } ?: LogFileStream(target)
            // The path reported in the log is the on-disk name, which has the encrypted suffix
            // when a context exists.
            val outputPath = if (ctx != null) EncryptedFileSuffixResolver.replaceSuffix(target) else target
            logWorkflow(
                extraParams,
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-109, 101, 33, -125, -80, -70, -59, -123),
                    byteArrayOf(-60, 42, 115, -56, -10, -10, -118, -46),
                ),
                "audio dump created path=${outputPath.absolutePath} sample_rate=$sampleRate channels=$channelNum format=s16le encrypted=${ctx != null}",
            )
            stream
        } catch (error: Exception) {
            logWorkflow(
                extraParams,
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-74, -117, 124, -99, 48, -113, -67, -15),
                    byteArrayOf(-31, -60, 46, -42, 118, -61, -14, -90),
                ),
                "createAudioDumpStream($fileName) failed: ${error.message}",
                'W',
            )
            null
        }
    }

    /**
     * Writes the content as given: no masking, no filtering and no immediate flush. Only the
     * enabled flag and a non-blank path are checked.
     */
    fun appendManagedLogLine(path: String, content: String) {
        if (!enabled || path.isBlank()) return
        appendLine(File(path), content)
    }

    fun formatLine(level: Char, tag: String, message: String): String = AppLogger.formatEntry(level, tag, message)

    /**
     * The stack trace follows a newline before masking, so masking also applies to exception
     * messages and frames.
     */
    fun formatMessage(message: String, throwable: Throwable?): String {
        val raw = if (throwable == null) message else "$message\n${throwable.stackTraceToString()}"
        return SensitiveMasker.mask(raw)
    }

    /**
     * Returns a fallback string at each step that cannot continue: no context before init, no
     * ConnectivityManager, or no capabilities for the active network.
     */
    fun currentNetworkType(): String {
        val context = appContext ?: return StringFogHolder.impl.decrypt(
            byteArrayOf(28, 83, 71, -1, 76, -106, 27),
            byteArrayOf(73, 29, 12, -79, 3, -63, 85, -60),
        )
        val fog = StringFogHolder.impl
        val manager = context.getSystemService(
            fog.decrypt(
                byteArrayOf(9, -21, 58, -10, 70, -114, -127, -29, 28, -19, 32, -31),
                byteArrayOf(106, -124, 84, -104, 35, -19, -11, -118),
            ),
        ) as? ConnectivityManager ?: return fog.decrypt(byteArrayOf(), byteArrayOf(16, 33, 7, 104, 71, -76, 43, 50))
        val caps = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return fog.decrypt(byteArrayOf(), byteArrayOf(39, 119, -1, -67, -36, 71, 25, 17))
        // Checked in order Wi-Fi, cellular, ethernet. A network that reports several transports
        // gets the first match.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> fog.decrypt(byteArrayOf(), byteArrayOf(7, -49, -91, 117, -48, -58, 52, 68))
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> fog.decrypt(byteArrayOf(), byteArrayOf(-94, -94, -108, 78, -97, 101, 55, -43))
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> fog.decrypt(byteArrayOf(), byteArrayOf(-25, -33, 37, 87, 18, 10, -58, -33))
            else -> fog.decrypt(byteArrayOf(), byteArrayOf(-11, -101, 36, 99, 126, 5, 22, -126))
        }
    }

    /**
     * Creates missing parent directories and returns the absolute path either way.
     */
    fun ensureDir(path: String): String = File(path).apply { if (!exists()) mkdirs() }.absolutePath
    /**
     * Makes sure a log file exists before anything is written, and logs failures to logcat without
     * throwing.
     */
    fun touch(path: String) {
        if (!enabled || path.isBlank()) return
        val target = File(path)
        try {
            target.parentFile?.mkdirs()
            // With encryption, opening the pooled appender stands in for creating the file, and
            // `return` skips the plain createNewFile.
            encryptionContext?.let { ctx ->
                AppenderPool.openIfNeeded(target, ctx, 10L * 1024 * 1024, 3)?.openIfNeeded()
                return
            }
            if (!target.exists()) target.createNewFile()
        } catch (error: Exception) {
            Log.w(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(106, 22, -126, 27, 43, 110, -50, 0, 86, 1, -128, 44, 15, 110, -57, 15, 94, 23, -101),
                    byteArrayOf(57, 114, -23, 95, 66, 15, -87, 110),
                ),
                "touch failed: ${target.absolutePath}",
                error,
            )
        }
    }
    /**
     * Encrypted files are prepared one by one on the caller's thread. Plain files are created
     * asynchronously by AppLogger.
     */
    fun prepareLogFiles(files: List<File>) {
        if (encryptionContext != null) {
            files.forEach { touch(it.absolutePath) }
        } else {
            AppLogger.createFilesAsync(files)
        }
    }
    /**
     * The default overload does not flush at once.
     */
    fun appendLine(file: File, content: String) = appendLine(file, content, immediateFlush = false)
    /**
     * Checks neither enabled nor rootDir; callers are expected to check first. Errors on the
     * encrypted path are logged to logcat and swallowed.
     */
    fun appendLine(file: File, content: String, immediateFlush: Boolean) {
        encryptionContext?.let { ctx ->
            try {
                val appender = AppenderPool.openIfNeeded(file, ctx, 10L * 1024 * 1024, 3)
                if (appender != null) {
                    // Adds the newline here on the encrypted path. The plain path passes the
                    // content to AppLogger unchanged.
                    val line = content + "\n"
                    appender.writeString(line)
                    // Flushes only when immediateFlush is set, otherwise the line waits in the
                    // appender's buffer until flushPendingWrites or a later flush.
                    if (immediateFlush) appender.flush()
                }
            } catch (error: Exception) {
                Log.w(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(11, 42, -4, -127, 37, 70, 91, -95, 55, 61, -2, -74, 1, 70, 82, -82, 63, 43, -27),
                        byteArrayOf(88, 78, -105, -59, 76, 39, 60, -49),
                    ),
                    "appendLine failed: ${file.absolutePath}",
                    error,
                )
            }
            // Leaves appendLine, so the plain writer never runs when a context exists.
            return
        }
        // The immediateFlush flag has no effect on this path.
        AppLogger.writer.appendLine(file, content)
    }
    /**
     * Writes raw PCM bytes only while audio capture is active. The plain path goes through
     * AppLogger.appendToFile.
     */
    fun appendAudioBytes(file: File, content: ByteArray) {
        if (!isAudioCaptureEnabled()) return
        val ctx = encryptionContext
        if (ctx == null) {
            AppLogger.appendToFile(file, content)
            return
        }
        try {
            // The pooled audio appender is requested with 0L and 0. A null appender drops the
            // bytes silently.
            val appender = AppenderPool.openIfNeeded(file, ctx, 0L, 0) ?: return
            appender.write(content, 0, content.size)
        } catch (error: Exception) {
            Log.w(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-7, -94, -118, -101, -74, -116, -38, -89, -59, -75, -120, -84, -110, -116, -45, -88, -51, -93, -109),
                    byteArrayOf(-86, -58, -31, -33, -33, -19, -67, -55),
                ),
                "appendAudioBytes failed: ${file.absolutePath}",
                error,
            )
        }
    }

    /**
     * Adds the level and capture state to the session header through logSdk.
     */
    private fun logDiagnosisSummary() {
        val fog = StringFogHolder.impl
        logSdk(
            fog.decrypt(byteArrayOf(37, 107, -26), byteArrayOf(118, 47, -83, 119, 31, -124, -67, -61)),
            "diagnosis_level=${level.name.lowercase(Locale.US)}",
        )
        logSdk(fog.decrypt(byteArrayOf(), byteArrayOf()), "diagnosis_pcm_capture_enabled=${isAudioCaptureEnabled()}")
    }

    /**
     * Unknown level characters are logged at info. Nothing is printed while the console is off.
     */
    private fun logToLogcat(tag: String, message: String, level: Char, throwable: Throwable?) {
        if (!consoleEnabled) return
        when (level) {
            'D' -> Log.d(tag, message, throwable)
            'I' -> Log.i(tag, message, throwable)
            'W' -> Log.w(tag, message, throwable)
            'E' -> Log.e(tag, message, throwable)
            else -> Log.i(tag, message, throwable)
        }
    }

    fun currentRootDir(): String = rootDir
    fun isEnabled(): Boolean = enabled
    /**
     * All three conditions must hold. For example, TRACE with capture on but logging disabled
     * returns false.
     */
    fun isAudioCaptureEnabled(): Boolean = enabled && level == TmkDiagnosisLevel.TRACE && audioCaptureEnabled
    /**
     * Reports a snapshot of the current settings. rootDirectory is null when rootDir is blank.
     */
    fun currentDiagnosisConfig(): TmkDiagnosisConfig =
        TmkDiagnosisConfig(
            enabled = enabled,
            level = level,
            rootDirectory = rootDir.takeIf { it.isNotBlank() }?.let(::File),
            audioCaptureEnabled = audioCaptureEnabled,
        )
    val isConsoleEnabled: Boolean get() = consoleEnabled
    val isEncryptionEnabled: Boolean get() = encryptionContext != null
    /**
     * Empty when encryption is off.
     */
    fun recipientKids(): List<String> = encryptionContext?.recipients?.map { it.kid }.orEmpty()
    /**
     * Does nothing without encryption, because the plain writer is not pooled here.
     */
    fun flushPendingWrites() {
        if (encryptionContext == null) return
        // Holding AppenderPool.lock keeps the pool from changing while it is iterated.
        synchronized(AppenderPool.lock) {
            AppenderPool.appenders.values.forEach { appender -> runCatching { appender.flush() } }
            // Audio dump appenders are stored as map keys. Each flush sits in runCatching, so one
            // failing appender does not stop the others.
            AppenderPool.audioDumpAppenders.keys.forEach { appender -> runCatching { appender.flush() } }
        }
    }
    /**
     * Null when logging is disabled, rootDir is blank, or the path is missing or not a directory.
     */
    fun currentRootDirectory(): File? = rootDir
        .takeIf { enabled && it.isNotBlank() }
        ?.let(::File)
        ?.takeIf { it.exists() && it.isDirectory }
    /**
     * Waits for queued plain writes and flushes appenders, so the returned file holds everything
     * logged so far.
     */
    fun sdkLogFile(): File? {
        PendingLogWrites.await()
        flushPendingWrites()
        val baseDir = currentRootDirectory() ?: return null
        val baseName = SDK_LOG_FILE
        // Prefers the name with the encrypted suffix, then the plain name. The first candidate
        // that exists as a regular file wins.
        val candidates = if (encryptionContext != null) listOf(EncryptedFileSuffixResolver.replaceSuffix(baseName), baseName) else listOf(baseName)
        return candidates.map { File(baseDir, it) }.firstOrNull { it.exists() && it.isFile }
    }
    /**
     * Creates the parent directory as a side effect. The returned file itself may not exist yet.
     */
    fun agoraRtcLogFile(): File? {
        val baseDir = currentRootDirectory() ?: return null
        return File(File(baseDir, agoraLogDirName), agoraRtcLogFileName).apply { parentFile?.mkdirs() }
    }
    fun agoraRtmLogFile(): File? {
        val baseDir = currentRootDirectory() ?: return null
        return File(File(baseDir, agoraLogDirName), agoraRtmLogFileName).apply { parentFile?.mkdirs() }
    }
    /**
     * Returns the regular files, sorted by name, of the most recently modified workflow directory.
     * The list is empty when there is none.
     */
    fun latestWorkflowShareableFiles(): List<File> {
        PendingLogWrites.await()
        flushPendingWrites()
        val baseDir = currentRootDirectory() ?: return emptyList()
        // The agora log directory is excluded, so its activity never makes it count as the latest
        // workflow.
        return baseDir
            .listFiles()
            .orEmpty()
            .filter { it.isDirectory && it.name != agoraLogDirName }
            .maxByOrNull { it.lastModified() }
            ?.listFiles()
            .orEmpty()
            .filter { it.isFile }
            .sortedBy { it.name }
    }

    /**
     * Captures the level now, so a later level change does not affect a cleanup already queued.
     */
    fun cleanupWorkflowRetentionAsync() {
        val baseDir = currentRootDirectory() ?: return
        val currentLevel = level
        AppLogger.writer.executeBackground {
            deleteExpiredWorkflows(baseDir, currentLevel)
        }
    }

    /**
     * Turning logging off also closes pooled appenders. Turning it on again does not restore a
     * rootDir that init cleared.
     */
    fun setEnabled(value: Boolean) {
        enabled = value
        if (!value) {
            AppenderPool.clear()
        }
    }
    fun setConsoleEnabled(value: Boolean) { consoleEnabled = value }

    /**
     * RetentionFilter decides which workflow directories have expired, given the level and the
     * current time.
     */
    private fun deleteExpiredWorkflows(baseDir: File, currentLevel: TmkDiagnosisLevel) {
        val workflowDirs = baseDir.listFiles()
            ?.filter { it.isDirectory && it.name != agoraLogDirName }
            .orEmpty()
        for (dir in RetentionFilter.filter(currentLevel, workflowDirs, System.currentTimeMillis())) {
            // Closes pooled appenders under the directory before deleting it. Deletion failures
            // are ignored.
            AppenderPool.closeUnder(dir)
            runCatching { dir.deleteRecursively() }
        }
    }
    // Keeps up to three numbered backups once the file would exceed 20 MiB.
    private fun rotateLogFile(file: File, pendingBytes: Long) {
        // With no file there is nothing to rotate, and the caller's FileOutputStream creates it.
        if (!file.exists()) return
        // For example, a 19 MiB file plus 2 MiB pending gives 21 MiB, over the limit, so it
        // rotates. 19 plus 1 does not.
        if (file.length() + pendingBytes <= 20L * 1024 * 1024) return
        val oldest = File(file.parentFile, "${file.name}.3")
        if (oldest.exists()) {
            oldest.delete()
        }
        // Shifts from the highest index down, .2 to .3 then .1 to .2, so no backup is overwritten
        // before it moves. The live file becomes .1.
        for (index in 2 downTo 1) {
            val source = File(file.parentFile, "${file.name}.$index")
            if (!source.exists()) {
                continue
            }
            source.renameTo(File(file.parentFile, "${file.name}.${index + 1}"))
        }
        val backup = File(file.parentFile, "${file.name}.1")
        file.renameTo(backup)
    }
    private fun isWarnOrError(level: Char): Boolean = level == 'W' || level == 'E'

    // Deletes log files, then older workflow directories, while less than 200 MiB are free.
    private fun trimStorage(rootDir: File) {
        val minFreeBytes = 200L * 1024 * 1024
        if (rootDir.usableSpace >= minFreeBytes) return
        // Gathers every managed log file in the whole tree, sorted by FileDeletionOrder. Space is
        // checked again before each delete, so deletion stops once 200 MiB are free.
        val oldestLogs = rootDir
            .walkTopDown()
            .filter(::isManagedLogFile)
            .sortedWith(FileDeletionOrder())
        // The sequence is fully sorted before the loop, so deleting files here does not disturb
        // the walk.
        for (file in oldestLogs) {
            if (rootDir.usableSpace < minFreeBytes) {
                file.delete()
            }
        }
        if (rootDir.usableSpace >= minFreeBytes) return
        // dropLast(1) protects the last directory in DirModifiedComparator order from deletion.
        val oldestDirs = rootDir.listFiles().orEmpty()
            .filter { it.isDirectory && it.name != agoraLogDirName }
            .sortedWith(DirModifiedComparator())
            .dropLast(1)
        for (dir in oldestDirs) {
            if (rootDir.usableSpace < minFreeBytes) {
                // Pooled appenders under the directory are closed before it is removed.
                AppenderPool.closeUnder(dir)
                dir.deleteRecursively()
            }
        }
    }

    /**
     * Counts as managed when it is a regular file whose extension matches one of three names,
     * ignoring case, or whose name starts with a fixed prefix.
     */
    private fun isManagedLogFile(file: File): Boolean {
        if (!file.isFile) return false
        val fog = StringFogHolder.impl
        val ext = file.extension
        return ext.equals(fog.decrypt(byteArrayOf(), byteArrayOf(109, -68, 61, 103, 13, -63, 113, 43)), ignoreCase = true) ||
            ext.equals(fog.decrypt(byteArrayOf(), byteArrayOf(-90, 15, 81, -65, 1, -23, 108, -18)), ignoreCase = true) ||
            ext.equals(fog.decrypt(byteArrayOf(), byteArrayOf(-33, 30, 75, -73, 34, 67, -70, -94)), ignoreCase = true) ||
            file.name.startsWith(fog.decrypt(byteArrayOf(), byteArrayOf(14, 64, -83, -55, 35, -18, -11, -119)))
    }

    // Runs at most one trim at a time on a daemon thread.
    private fun scheduleStorageTrim(rootDir: File) {
        // A trim requested while one is running is dropped, not queued.
        if (!storageTrimRunning.compareAndSet(false, true)) return
        // The daemon thread does not keep the process alive when other threads finish.
        thread(
            isDaemon = true,
            name = StringFogHolder.impl.decrypt(
                byteArrayOf(109, -18, 112, -54, -50, -33, 45, 85, 125, -26, 126, -122, -52, -59, 58),
                byteArrayOf(30, -118, 27, -25, -94, -80, 74, 120),
            ),
        ) {
            trimStorageSafely(rootDir)
        }
    }

    /**
     * Catches Throwable, so a failing trim is only logged and never crashes the process.
     */
    private fun trimStorageSafely(rootDir: File) {
        try {
            trimStorage(rootDir)
        } catch (error: Throwable) {
            Log.w(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-127, 123, -28, 84, 118, 33, -27, -31, -67, 108, -26, 99, 82, 33, -20, -18, -75, 122, -3),
                    byteArrayOf(-46, 31, -113, 16, 31, 64, -126, -113),
                ),
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-22, 6, 68, -46, 68, 101, -88, -12, -32, 25, 74, -29, 88, 117, -85, -61, -4, 24, 68, -109, 76, 113, -79, -36, -20, 14),
                    byteArrayOf(-119, 106, 33, -77, 42, 16, -40, -80),
                ),
                error,
            )
        } finally {
            // Clearing the flag in finally lets a later init start a new trim even after a
            // failure.
            storageTrimRunning.set(false)
        }
    }
}
