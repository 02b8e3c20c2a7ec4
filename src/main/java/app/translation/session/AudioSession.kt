/*
 * Runs one audio trace at a time and reports each stage of it to a telemetry object from
 * TmkTranslationSDK. startAudio claims the session with a trace id, records the start with the
 * current languages, mode name and engine name, and sets a 20-second timeout on the main looper.
 * Stop and cancel only record an event. Finish, fail and the timeout record their event, pass the
 * stored role to the callback and then reset the session. Calls that carry any other trace id are
 * logged and dropped.
 */
package app.translation.session

import android.os.Handler
import android.os.Looper
import app.cancel.TelemetryKind
import app.crypto2.StringFogHolder
import app.telemetry.CastTelemetryContext
import app.telemetry.DiagnosisGuard
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationSDK

internal class AudioSession {

    private val logTag = StringFogHolder.impl.decrypt(
        byteArrayOf(-107, 36, -55, 57, -57, 62, -54, -119, -118, 57, -58, 42),
        byteArrayOf(-39, 77, -89, 94, -124, 95, -71, -3)
    )
    /**
     * Timeout in milliseconds: 20_000 is 20 seconds after startAudio.
     */
    private val timeoutMillis = 20_000L
    /**
     * Lazy, so the Handler is created on first use; it is bound to the main looper whatever thread
     * calls, so timeoutTask always runs on the main thread.
     */
    private val mainHandler by lazy { createMainHandler() }

    private var sourceLanguage = ""
    private var targetLanguage = ""
    private var modeName = StringFogHolder.impl.decrypt(
        byteArrayOf(),
        byteArrayOf(-51, -36, 113, -42, 119, -97, 110, -52)
    )
    private var transEngineName = StringFogHolder.impl.decrypt(
        byteArrayOf(),
        byteArrayOf(-39, 120, -43, -14, 102, 20, 43, 75)
    )
    /**
     * Passed to getOrCreateLingCastTelemetry; only the five-argument constructor changes it from
     * DEFAULT.
     */
    private var mode = TelemetryKind.DEFAULT
    private var role = ""
    /**
     * Empty means idle; startAudio refuses to start while this is non-empty.
     */
    private var traceId = ""

    /**
     * Receives the role when a trace ends; it is a no-op before the first start and after reset.
     */
    private var onResult: (String) -> Unit = { ignoreResult(it) }

    // Runs when the current trace has not ended in time: reports it and frees the session.
    private val timeoutTask = Runnable {
        // Read once so the log line and the telemetry record use the same id.
        val currentTraceId = traceId
        SdkDiagnosisManager.d(
            logTag,
            "Metadata $currentTraceId work timeout"
        )
        getTelemetry().recordSource(currentTraceId)
        // Called before reset so role still holds this trace's value.
        onResult(role)
        reset()
    }

    constructor() {}

    constructor(modeName: String, sourceLanguage: String, targetLanguage: String) : this() {
        configure(modeName, StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()), sourceLanguage, targetLanguage)
    }

    constructor(modeName: String, transEngineName: String, sourceLanguage: String, targetLanguage: String) : this() {
        configure(modeName, transEngineName, sourceLanguage, targetLanguage)
    }

    /**
     * configure runs first, then mode overrides DEFAULT.
     */
    constructor(
        modeName: String,
        transEngineName: String,
        sourceLanguage: String,
        targetLanguage: String,
        mode: TelemetryKind,
    ) : this() {
        configure(modeName, transEngineName, sourceLanguage, targetLanguage)
        this.mode = mode
    }

    /**
     * Returns false and changes nothing while another trace is active. On true, the trace stays
     * open until finish, fail, reset or the timeout ends it.
     */
    fun startAudio(role: String, traceId: String, onResult: (String) -> Unit): Boolean {
        // Only one trace may run at a time.
        if (this.traceId.isNotEmpty()) {
            SdkDiagnosisManager.d(
                logTag,
                "audioStart ignored: $traceId , current traceId: ${this.traceId}"
            )
            return false
        }
        this.role = role
        this.traceId = traceId
        this.onResult = onResult
        getTelemetry().recordFull(traceId, modeName, transEngineName, sourceLanguage, targetLanguage, 0)
        // For example, a start at time t with no finish, fail or reset by t + 20 s lets
        // timeoutTask end the trace.
        mainHandler.postDelayed(timeoutTask, timeoutMillis)
        SdkDiagnosisManager.d(
            logTag,
            "audioStart role: $role , traceId: $traceId"
        )
        return true
    }

    /**
     * Records the event but leaves the trace open, so the timeout stays pending and new starts are
     * still refused.
     */
    fun stopAudio(traceId: String) {
        if (!isCurrentTrace(traceId, StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()))) {
            return
        }
        getTelemetry().recordLabel(traceId)
    }

    fun cancelAudio(traceId: String) {
        if (!isCurrentTrace(traceId, StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()))) {
            return
        }
        getTelemetry().recordMessage(traceId)
    }

    /**
     * Unlike stop and cancel, this ends the trace: the callback runs, then reset frees the
     * session.
     */
    fun finishAudio(traceId: String) {
        if (!isCurrentTrace(traceId, StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()))) {
            return
        }
        getTelemetry().recordDetail(traceId)
        onResult(role)
        reset()
    }

    fun failAudio(traceId: String) {
        if (!isCurrentTrace(traceId, StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()))) {
            return
        }
        getTelemetry().recordError(traceId)
        onResult(role)
        reset()
    }

    /**
     * Removing the pending timeout keeps an old timer from ending a later trace. It is harmless
     * when the session is idle.
     */
    fun reset() {
        mainHandler.removeCallbacks(timeoutTask)
        role = ""
        traceId = ""
        onResult = { ignoreStatus(it) }
    }

    /**
     * The empty check makes isTracing("") false even though an idle session also has an empty id.
     */
    fun isTracing(traceId: String): Boolean = this.traceId.isNotEmpty() && this.traceId == traceId

    /**
     * Only later telemetry calls see the change, because getTelemetry builds its context on every
     * call.
     */
    fun setLanguages(sourceLanguage: String, targetLanguage: String) {
        this.sourceLanguage = sourceLanguage
        this.targetLanguage = targetLanguage
    }

    fun configure(modeName: String, transEngineName: String, sourceLanguage: String, targetLanguage: String) {
        this.sourceLanguage = sourceLanguage
        this.targetLanguage = targetLanguage
        // ifBlank swaps empty or whitespace-only names for the built-in default.
        this.modeName = modeName.ifBlank {
            StringFogHolder.impl.decrypt(
                byteArrayOf(13, 6, 35, -19, 44, -21, -68),
                byteArrayOf(120, 104, 72, -125, 67, -100, -46, -48)
            )
        }
        this.transEngineName = transEngineName.ifBlank {
            StringFogHolder.impl.decrypt(
                byteArrayOf(-43, -99, -53, 63, 92, -84, 73),
                byteArrayOf(-96, -13, -96, 81, 51, -37, 39, 20)
            )
        }
    }

    /**
     * When idle, the mismatch is logged at debug level; when another trace is active it is logged
     * as a warning. For example, stopAudio("a") while "b" runs gives a warning.
     */
    private fun isCurrentTrace(traceId: String, action: String): Boolean {
        if (traceId == this.traceId) {
            return true
        }
        val message =
            "$action ignore traceId: $traceId , current traceId: ${this.traceId}"
        if (this.traceId.isEmpty()) {
            SdkDiagnosisManager.d(logTag, message)
        } else {
            SdkDiagnosisManager.w(logTag, message)
        }
        return false
    }

    /**
     * Builds a new context from the current fields on each call, so language or name changes
     * during a trace reach the events recorded after them.
     */
    private fun getTelemetry(): DiagnosisGuard =
        TmkTranslationSDK.getOrCreateLingCastTelemetry(
            context = CastTelemetryContext(sourceLanguage, targetLanguage, modeName, transEngineName),
            mode = mode
        )

    companion object {
        private fun ignoreResult(result: String) {}

        private fun ignoreStatus(status: String) {}

        private fun createMainHandler(): Handler = Handler(Looper.getMainLooper())
    }
}
