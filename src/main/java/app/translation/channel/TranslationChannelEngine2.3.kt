package app.translation.channel

import app.cancel.CancelableCallback
import app.crypto2.StringFogHolder
import app.payload.DialogClient
import app.translation.session.AudioSession
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import co.rendania.translation.Cancelable
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.Result
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Translation channel engine: starting a room, updating its locale and scenario,
// pushing audio, and building result objects from speech messages.
// Members used here and declared elsewhere in this class:
// fun resolveDisplayText(message: SpeechMessage): String
// fun buildMessageMap(message: SpeechMessage, s: String): MutableMap<String, Any?>
// fun invokeForPair(function: (String) -> Pair<String, String>, value: Any?): Pair<String, String>
// fun resolveLangPair(locale: String?, sourceLang: String, dstCode: String?, engine: TranslationChannelEngine2, key: String): Pair<String, String>
// fun onAudioSegment(value: String)
// fun cancelRunner(job: Job)
// fun cancelTask(job: Job)
// fun cancelWorker(job: Job)
// suspend fun openRoom(devIds: List<String>, extras: Cancelable, callback: ActionCallback)
// suspend fun applyRoomLocale(sourceLocales: List<String>, targetLocales: List<String>, onSuccess: () -> Unit, onError: (Int, String?) -> Unit)
// suspend fun applyScenario(scenario: TmkRoomScenario, onSuccess: () -> Unit, onError: (Int, String?) -> Unit)
class TranslationChannelEngine2 : AbstractChannelEngine() {

    companion object {
        // Message state that marks a result as the last one.
        lateinit var finalState: String
    }

    var dialogClient: DialogClient? = null
    lateinit var session: AudioSession
    lateinit var config: TmkTransChannelConfig

    // Language pairs cached per bubble id.
    val pendingRequests = ConcurrentHashMap<String, Pair<String, String>>()

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun getType(): EngineType = EngineType.ONLINE

    override fun updateScenario(
        scenario: TmkRoomScenario,
        callback: Cancelable,
        onSuccess: () -> Unit,
        onError: (code: Int, msg: String?) -> Unit
    ) {
        val job = scope.launch {
            applyScenario(scenario, onSuccess, onError)
        }
        (callback as? CancelableCallback)?.registerCancelAction {
            cancelWorker(job)
        }
    }

    override fun updateRoomLocale(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        callback: Cancelable,
        onSuccess: () -> Unit,
        onError: (code: Int, msg: String?) -> Unit
    ) {
        val job = scope.launch {
            applyRoomLocale(sourceLocales, targetLocales, onSuccess, onError)
        }
        (callback as? CancelableCallback)?.registerCancelAction {
            cancelTask(job)
        }
    }

    fun startRoom(
        devIds: List<String>,
        extras: Cancelable,
        callback: ActionCallback
    ) {
        val job = scope.launch(Dispatchers.IO) {
            openRoom(devIds, extras, callback)
        }
        (extras as? CancelableCallback)?.registerCancelAction {
            cancelRunner(job)
        }
    }

    override fun pushAudio(
        audioData: ByteArray,
        effectiveSize: Int,
        parameters: ByteArray?
    ) {
        dialogClient?.sendAudio(audioData, config.sampleRate, config.channelNum)
        parameters?.let {
            AudioFrameParser.parse(it)?.let { info ->
                session.startAudio(info.startTime, info.duration) { segment -> onAudioSegment(segment) }
            }
            if (dialogClient != null) {
                DialogClient.sendParameters(it)
                return
            }
        }
    }

    fun getLanguagePair(bubbleId: String, locale: String?, dstCode: String?): Pair<String, String> {
        val sourceLang = if (this::config.isInitialized) config.sourceLang else ""
        val function: (String) -> Pair<String, String> = { key ->
            resolveLangPair(locale, sourceLang, dstCode, this, key)
        }
        return pendingRequests.computeIfAbsent(bubbleId) { invokeForPair(function, it) }
    }

    fun toResult(message: SpeechMessage): Result<String> {
        val sessionId = resolveDisplayText(message)
        val mid = message.bubbleId?.ifEmpty { sessionId } ?: sessionId
        val isLast = message.state == finalState
        val langPair = getLanguagePair(mid, message.locale, null)

        val extra = buildMessageMap(message, mid).toMutableMap()
        message.offset?.toLong()?.let {
            extra[StringFogHolder.IMPL.decrypt(
                byteArrayOf(-117, -7, -54, 50, -36, 88),
                byteArrayOf(-28, -97, -84, 65, -71, 44, -126, -78)
            )] = it
        }
        message.duration?.toLong()?.let {
            extra[StringFogHolder.IMPL.decrypt(
                byteArrayOf(92, -9, 126, -124, 114, -84, 100, -95),
                byteArrayOf(56, -126, 12, -27, 6, -59, 11, -49)
            )] = it
        }

        val normalizedExtra = MapUtils.putIfAbsentTrimmed(message.traceId, extra)

        return Result.Builder<String>()
            .setSessionId(sessionId)
            .setBubbleId(mid)
            .setData(message.text)
            .setSrcCode(langPair.first)
            .setDstCode(langPair.second)
            .setIsLast(isLast)
            .setExtraData(normalizedExtra)
            .build()
    }

    fun toTranslationResult(message: SpeechMessage): Result<String> {
        val sessionId = resolveDisplayText(message)
        val mid = message.bubbleId?.ifEmpty { sessionId } ?: sessionId
        val isLast = message.state == finalState
        val translationText = message.translations.values.firstOrNull()?.text ?: ""
        val dstCode = message.translations.keys.firstOrNull()
        val langPair = getLanguagePair(mid, message.locale, dstCode)

        val extra = buildMessageMap(message, mid)
        val normalizedExtra = MapUtils.putIfAbsentTrimmed(message.traceId, extra)

        return Result.Builder<String>()
            .setSessionId(sessionId)
            .setBubbleId(mid)
            .setData(translationText)
            .setSrcCode(langPair.first)
            .setDstCode(langPair.second)
            .setIsLast(isLast)
            .setExtraData(normalizedExtra)
            .build()
    }

    fun buildResult(messageId: Int, text: String, extra: MutableMap<String, Any?>): Result<String> {
        return Result.Builder<String>()
            .setSessionId(messageId).setData(text)
            .setSrcCode(config.sourceLang)
            .setDstCode(config.targetLang)
            .setExtraData(extra)
            .build()
    }

}
