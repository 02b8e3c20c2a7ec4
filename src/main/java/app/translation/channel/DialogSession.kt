/*
 * Resolves source and target language pairs for translation events, and sends events to the
 * listener, runtime state changes to dispatchRuntimeState, operation results to callbacks and
 * audio to channelCallback. The language pair comes from an explicit target hint or, failing that,
 * from the lateinit config, so config must be assigned before language resolution or audio
 * forwarding can use it.
 */
package app.translation.channel

import android.os.Handler
import android.os.Looper
import app.payload.DialogClient
import app.translation.session.AudioSession
import app.translation.session.TelemetryConfig
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

internal class DialogSession : AbstractChannelEngine() {
    lateinit var config: TmkTransChannelConfig
    private val eventSinkContext by lazy { buildLogContext(this) }
    private var iatPortal: DialogClient? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
     * Dispatchers.Main runs them on the main thread.
     */
    private val eventScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val requestDeduper = AtomicBoolean(false)
    internal val terminalGuard = AtomicBoolean(false)
    internal val statsAccumulator = AtomicBoolean(false)
    private val replyBuilder = AtomicReference<Any?>(null)
    private val resultSeq = Handler(Looper.getMainLooper())
    private val sessionStats = TelemetryConfig()
    private var pendingHandoff: AudioSession? = null
    private val langPairCache = ConcurrentHashMap<String, Pair<String, String>>()

    companion object {
        // Drops any region after the first '-' or '_' and lowercases with Locale.ROOT, so "en-US"
        // and "EN_gb" both become "en" whatever the device locale.
        private fun normalizeLangCode(code: String): String {
            return code.substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)
        }
    }

    // Picks the source/target pair; a missing target is inferred from the channel config.
    private fun resolveLangPair(
        eventLang: String?,
        fallbackSource: String,
        targetHint: String?
    ): Pair<String, String> {
        // A null or blank event language falls back to fallbackSource.
        val sourceHint = eventLang?.takeIf { it.isNotBlank() } ?: fallbackSource
        val directTarget = targetHint?.takeIf { it.isNotBlank() }
        if (directTarget != null) {
            return sourceHint to directTarget
        }

        // Without config the only answer left is an empty target.
        if (!::config.isInitialized) {
            return sourceHint to ""
        }

        val configSource = config.sourceLang
        val configTarget = config.targetLang

        // Exact case-insensitive matches are tried first, so full codes pick their direction
        // before any base-language comparison.
        if (sourceHint.lowercase(Locale.ROOT) == configSource.lowercase(Locale.ROOT)) {
            return sourceHint to configTarget
        }

        if (sourceHint.lowercase(Locale.ROOT) == configTarget.lowercase(Locale.ROOT)) {
            return sourceHint to configSource
        }

        // For example, with config en-US to fr-FR and event language "fr-CA", neither exact check
        // matches, but "fr" equals the target's base, so the result is ("fr-CA", "en-US").
        val normalizedSourceInput = normalizeLangCode(sourceHint)
        val normalizedConfigSource = normalizeLangCode(configSource)
        val normalizedConfigTarget = normalizeLangCode(configTarget)

        // When both config languages share a base, such as en-US and en-GB, base codes cannot tell
        // the direction, so the result falls back to configTarget, as it does for languages
        // matching neither side.
        return if (normalizedConfigSource != normalizedConfigTarget) {
            if (normalizedSourceInput == normalizedConfigSource) {
                sourceHint to configTarget
            } else if (normalizedSourceInput == normalizedConfigTarget) {
                sourceHint to configSource
            } else {
                sourceHint to configTarget
            }
        } else {
            sourceHint to configTarget
        }
    }

    private fun dispatchEvent(eventType: String, event: Result) {
        // With no listener the event is dropped.
        listener?.onEvent(eventType, event)
    }

    private fun notifyStateChanged(
        state: TmkTranslationChannelState,
        reason: TmkTranslationChannelStateReason,
        httpCode: Int?,
        message: String,
        recoverable: Boolean
    ) {
        dispatchRuntimeState(state, reason, httpCode, message, recoverable)
    }

    private fun notifySuccess(callback: OperationCallback) {
        callback.onSuccess()
    }

    private fun notifyError(callback: OperationCallback, code: Int, message: String) {
        callback.onError(code, message)
    }

    // No-op message handler.
    private fun ignoreMessage(message: String) = Unit

    private fun cancelRunner(job: Job) {
        job.cancel()
    }

    private fun cancelTask(job: Job) {
        job.cancel()
    }

    private fun cancelWorker(job: Job) {
        job.cancel()
    }

    private fun cancelStream(job: Job) {
        job.cancel()
    }

    private fun forwardAudio(audioData: ByteArray) {
        // Reads config without an initialization check, so forwarding before config is assigned
        // throws UninitializedPropertyAccessException.
        channelCallback?.onAudioData(this, audioData, config.channelNum, null)
    }
}
