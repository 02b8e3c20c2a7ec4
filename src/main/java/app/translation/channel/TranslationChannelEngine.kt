/*
 * Sets up a translation channel on top of the SDK's abstract channel engine. init stores the
 * channel config and picks an engine name from the transfer mode or the scenario. It reads a uuid
 * and device info from the config's extra params, with fallbacks, and registers telemetry with
 * them. It then builds the audio session and the dialog client, sends the client's state changes
 * to onChannelStateChanged, and starts the engine on an IO coroutine. config and session are
 * lateinit, so reading them before init runs throws.
 */
package app.translation.channel

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.cancel.CancelableCallback
import app.crypto2.StringFogHolder
import app.diagnosis2.DialogTracker
import app.diagnosis2.TranslationLabels
import app.payload.DialogClient
import app.telemetry.CastTelemetryContext
import app.translation.session.AudioSession
import app.translation.session.TelemetryConfig
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TmkTranslationPlaybackAudioDataMode
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import playback.PlaybackAudioPuller
import result.ResultListener

// Translation channel engine: starting a room, updating its locale and scenario,
// pushing audio, and building result objects from speech messages.
internal class TranslationChannelEngine : AbstractChannelEngine() {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; Main is only the
     * default, and the launch in init switches to IO.
     */
    val scope         = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * init fills this through updateConfig with the device info, engine name and uuid it resolves.
     */
    val telemetryConfig = TelemetryConfig()


    // region: fields
    lateinit var config      : TmkTransChannelConfig
    lateinit var session     : AudioSession
    @JvmField
    var dialogClient: DialogClient? = null
    // endregion

    override fun init(context: Context, channelConfig: TmkTransChannelConfig, onSuccess: () -> Unit, onError : (Int, String) -> Unit) {
        // Turns each pair of byte arrays below into the string used as an engine name, an
        // extra-param key or a default value.
        val fog = StringFogHolder.Decryptor
        // region: 初始化配置与遥测
        config = channelConfig

        // Engine name: from the transfer mode, otherwise from the scenario
        val engineName = when (config.transModeType) {
            TransModeType.TRANS_ASR_WS  -> fog.decrypt(byteArrayOf(-19, -52, 86, 2, 91, -25, -78, -2, -23, -41, 92, 31), byteArrayOf(-99, -66, 51, 113, 62, -119, -58, -97))
            TransModeType.TRANS_STT_ASR -> fog.decrypt(byteArrayOf(-39, 127, -86, -71, 36, -28), byteArrayOf(-75, 22, -39, -51, 65, -118, 123, 95))
            TransModeType.TRANS_LLM_WS  -> fog.decrypt(byteArrayOf(-4, 44, 109, -68, 120, -81, -2, 19, -30), byteArrayOf(-112, 69, 30, -56, 29, -63, -72, 114))
            TransModeType.TRANS_AUDIO   -> fog.decrypt(byteArrayOf(36, 54, -36, 101, -73, -25, -70, 68), byteArrayOf(75, 88, -71, 49, -40, -88, -44, 33))
             else -> when (config.scenario) {
                // region: 模式映射
                Scenario.SCENE_DICTATION -> fog.decrypt(byteArrayOf(-107, 114, 124, -44, 19, -103, -93, 105, -111, 105, 118, -55), byteArrayOf(-27, 0, 25, -89, 118, -9, -41, 8))
                Scenario.SCENE_CONFER    -> fog.decrypt(byteArrayOf(9, -73, 30, 0, 73, 3), byteArrayOf(101, -34, 109, 116, 44, 109, -50, -8))
                Scenario.SCENE_CONVRSATION   -> fog.decrypt(byteArrayOf(74, 99, -97, -45, -79, 43, 112, -21, 84), byteArrayOf(38, 10, -20, -89, -44, 69, 54, -118))
                Scenario.SCENE_AUDIO_2_TEXT  -> fog.decrypt(byteArrayOf(-112, -29, -53, -69, 62, -50, -17, -44), byteArrayOf(-1, -115, -82, -17, 81, -127, -127, -79))
                 else -> fog.decrypt(byteArrayOf(-44, -98, -88, -37, -61, -68, -23), byteArrayOf(-95, -16, -61, -75, -84, -53, -121, 100))
            }
        }

        // takeIf drops blank values. If the first key maps to "  " and the second to "abc", uuid
        // becomes "abc". If both are missing or blank, the fixed default is used.
        val uuid = config.extraParams[fog.decrypt(byteArrayOf(-94, 64, 109, 93, 14, 49, -35, -99, -79, 91, 98, 86, 34, 0, -39, -98, -77), byteArrayOf(-42, 50, 12, 51, 125, 110, -72, -13))]?.toString()?.takeIf { it.isNotBlank() }
            ?: config.extraParams[fog.decrypt(byteArrayOf(-3, 79, -22, 86, 101, 80, 49, 11, -32, 83, -18, 118, 119, 120, 58), byteArrayOf(-119, 61, -117, 56, 22, 21, 95, 108))]?.toString()?.takeIf { it.isNotBlank() }
            ?: fog.decrypt(byteArrayOf(-94, 18, 59, -37, -49, 79), byteArrayOf(-51, 124, 87, -78, -95, 42, 16, 124))
        // Unlike uuid, there is no blank check here, so a blank value under an earlier key is
        // kept. Only a missing or null value falls through to the next key and finally to the
        // default.
        val deviceInfo = config.extraParams[fog.decrypt(byteArrayOf(-59, 21, 1, 9, 73, 55, 43, -59, -47, 21), byteArrayOf(-95, 112, 119, 96, 42, 82, 127, -68))]?.toString()
            ?: config.extraParams[fog.decrypt(byteArrayOf(-35, 61, 62, -110, 125, 106, -55, -58, -62, 43, 52, -102), byteArrayOf(-83, 79, 81, -10, 8, 9, -67, -117))]?.toString()
                ?: config.extraParams[fog.decrypt(byteArrayOf(-8, 77, 3, -38, -14, 74, -42, -28, -23, 82, 9), byteArrayOf(-120, 63, 108, -66, -121, 41, -94, -86))]?.toString()
                ?: fog.decrypt(byteArrayOf(104, -25, -72, 105, 51, -51, 66), byteArrayOf(29, -119, -45, 7, 92, -70, 44, -60))
        // modeName receives the resolved engine name, not the TransModeType enum value.
        val telemetryContext = CastTelemetryContext(sourceLanguage = config.sourceLang, targetLanguage = config.targetLang, modeName = engineName, transEngineName = uuid, deviceType = deviceInfo)

        // Telemetry is set up before the session and client are built, so it is in place when
        // startEngine runs.
        TmkTranslationSDK.getOrCreateLingCastTelemetry(telemetryContext)
        telemetryConfig.updateConfig(deviceInfo, engineName, uuid)
        // endregion
        // region: 创建音频会话与客户端
        session = AudioSession(engineName, uuid, config.sourceLang, config.targetLang)
        dialogClient = DialogClient().apply {
            // Passes all five state values unchanged to the base engine's handler.
            onStateChanged = { state, reason, message, detail, code -> onChannelStateChanged(state, reason, code, message, detail)}
            // Text results from the dialog go to the result arena.
            messageCallback = { message -> onMessage(message) }
        }
        // The local copy means the coroutine works with this client even if a later init replaces
        // dialogClient.
        val client = dialogClient!!

        // init returns before startEngine finishes, so the caller learns the result only through
        // onSuccess or onError.
        scope.launch(Dispatchers.IO) {
            startEngine(client, context, channelConfig, onSuccess, onError)
        }
        // endregion
    }

    val stopped = AtomicBoolean(false)
    val connected = AtomicBoolean(false)

    /**
     * Handed to the dialog client by start(mode, type, listener): once the message channel is
     * logged in the channel is connected and a pending start succeeds.
     */
    val eventListener = object : DialogEventListener {
        override fun onReady() {
            connected.set(true)
            deliverPending()
        }

        override fun onError() {
            deliverPendingError(ErrorCodes.CHANNEL_CREATION_FAILED, "dialog login failed")
        }
    }

    // One audio session per direction of a one-to-one dialog; the first is the channel's session.
    val directionSessions by lazy { session to AudioSession(telemetryConfig.modeName, telemetryConfig.transEngineName, config.targetLang, config.sourceLang) }

    // The session whose current trace is [key], if any.
    fun sessionForTrace(key: String): AudioSession? = directionSessions.toList().firstOrNull { it.isTracing(key) }

    // LISTEN and ONE_TO_ONE bring the dialog client up in their own way.
    private suspend fun startEngine(client: DialogClient, context: Context, channelConfig: TmkTransChannelConfig, onSuccess: () -> Unit, onError: (Int, String) -> Unit) {
        if (channelConfig.scenario == Scenario.ONE_TO_ONE) {
            OneToOneEngineInit(client, context, channelConfig, this, onSuccess, onError).run()
        } else {
            startListenEngine(client, context, channelConfig, this, onSuccess, onError)
        }
    }

    // Recognised text goes to the result arena as a recognition, translated text as a translation.
    fun onMessage(message: SpeechMessage) {
        val arena = resultArena ?: return
        if (message.translations.isEmpty()) {
            arena.handleRecognized(this, config, toResult(message))
        } else {
            arena.handleTranslation(this, config, toTranslationResult(message))
        }
    }

    override fun start() {
        start(null)
    }

    override fun joinRoom(
        response: TmkTranslationRoomDialogResponse,
        callback: ChannelCallback,
    ): Cancelable {
        val roomContext = CancelableCallback()
        val job = scope.launch(Dispatchers.IO) {
            RoomJoinTimeoutJob(this@TranslationChannelEngine, response, roomContext, callback).start()
        }
        roomContext.registerCancelAction {
            cancelJob(job)
        }
        return roomContext
    }

    override fun start(callback: ChannelCallback?) {
        pendingRequest.set(callback)
        val fog = StringFogHolder.impl
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            fog.decrypt(
                byteArrayOf(-18, 8, 19, -48, -73, -48, -88, -96, -25, 15, 26, -34, -102, -44),
                byteArrayOf(-94, 97, 125, -73, -12, -79, -37, -44),
            ),
            fog.decrypt(
                byteArrayOf(
                    -127, -101, -57, 82, 41, 39, -59, 90, -42, -111, -37, 94, 38, 37, -49, 13,
                    -123, -128, -44, 75, 59,
                ),
                byteArrayOf(-10, -12, -75, 57, 79, 75, -86, 45),
            ),
        )
        updateRuntimeState(
            state = TmkTranslationChannelState.STARTING,
            reason = TmkTranslationChannelStateReason.START_REQUESTED,
            message = fog.decrypt(
                byteArrayOf(
                    -52, 98, -88, 76, 11, 11, 42, -40, -54, 127, -80, 64, 11, 78, 111, -38,
                    -60, 101, -86, 64, 69, 29, 126, -43, -47, 120, -83, 75, 2,
                ),
                byteArrayOf(-93, 12, -60, 37, 101, 110, 10, -76),
            ),
        )

        // 已连接时直接进入运行状态
        if (connected.get()) {
            startPlayback()
            updateRuntimeState(
                state = TmkTranslationChannelState.RUNNING,
                reason = TmkTranslationChannelStateReason.STARTED,
                message = fog.decrypt(
                    byteArrayOf(
                        -4, -119, 27, 56, 32, -45, 46, 14, -6, -108, 3, 52, 32, -106, 111, 23,
                        -9, -114, 24, 113, 61, -62, 111, 16, -25, -126, 19,
                    ),
                    byteArrayOf(-109, -25, 119, 81, 78, -74, 14, 98),
                ),
            )
            deliverPending()
            return
        }

        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            fog.decrypt(byteArrayOf(), byteArrayOf()),
            fog.decrypt(
                byteArrayOf(
                    114, -30, -20, -24, 97, 52, -99, 35, 115, -29, -68, -22, 101, 35, -108, 109,
                    54, -28, -18, -1, 101, 35, -103, 119, 114, -18, -3, -10, 107, 48, -36, 32,
                    127, -13, -12, -11, 113, 35, -36, 39, 100, -30, -20, -5, 118, 50, -104, 119,
                    100, -24, -13, -9, 40, 119, -116, 59, 115, -26, -17, -1, 36, 34, -113, 50,
                    54, -28, -18, -1, 101, 35, -103, 3, 123, -20, -56, -24, 101, 57, -113, 59,
                    119, -13, -11, -11, 106, 5, -109, 56, 123, -89, -6, -13, 118, 36, -120,
                ),
                byteArrayOf(22, -121, -100, -102, 4, 87, -4, 87),
            ),
            'W',
        )

        scope.launch(Dispatchers.IO) {
            if (config.scenario == Scenario.ONE_TO_ONE) CreateOneToOneDialogTask(this@TranslationChannelEngine).execute()
            else CreateDialogTask(this@TranslationChannelEngine).run()
        }

        startPlayback()
    }

    override fun stop() {
        if (!stopped.compareAndSet(false, true)) return

        val fog = StringFogHolder.impl
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            fog.decrypt(
                byteArrayOf(20, -71, -93, 16, 37, 121, -63, 47, 29, -66, -86, 30, 8, 125),
                byteArrayOf(88, -48, -51, 119, 102, 24, -78, 91),
            ),
            fog.decrypt(
                byteArrayOf(
                    -97, -128, 76, -96, -4, -31, -30, -75, -56, -118, 80, -84, -13, -29, -24, -30,
                    -101, -101, 81, -69,
                ),
                byteArrayOf(-24, -17, 62, -53, -102, -115, -115, -62),
            ),
        )
        updateRuntimeState(
            state = TmkTranslationChannelState.STOPPING,
            reason = TmkTranslationChannelStateReason.STOP_REQUESTED,
            message = fog.decrypt(
                byteArrayOf(
                    -62, -87, -116, -50, 83, -112, 101, -73, -60, -76, -108, -62, 83, -43, 32, -75,
                    -54, -82, -114, -62, 29, -122, 49, -76, -35, -73, -119, -55, 90,
                ),
                byteArrayOf(-83, -57, -32, -89, 61, -11, 69, -37),
            ),
        )
        // 解除监听、停止播放并断开客户端(不释放)
        dialogClient?.removeListener(eventListener)
        if (dialogClient != null) {
            PlaybackAudioPuller.stop()
        }
        dialogClient?.close(false)
    }

    override fun release() {
        if (!released.compareAndSet(false, true)) return

        pendingRequest.set(null)

        dialogClient?.removeListener(eventListener)
        if (dialogClient != null) {
            PlaybackAudioPuller.stop()
        }
        dialogClient?.close(true)
        dialogClient?.apply {
            messageCallback = null
            onStateChanged = null
        }

        TmkTranslationSDK.endAndReleaseLingCastTelemetry()

        scope.cancel()
    }

    override fun getType(): EngineType = EngineType.ONLINE

    override fun updateScenario(
        scenario: TmkRoomScenario,
        callback: Cancelable,
        onSuccess: () -> Unit,
        onError: (code: Int, msg: String) -> Unit
    ) {
        val job = scope.launch {
            RoomScenarioUpdateTask(this@TranslationChannelEngine, scenario, onSuccess, onError).switchScenario()
        }
        (callback as? CancelableCallback)?.registerCancelAction {
            cancelJob(job)
        }
    }

    override fun updateRoomLocale(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        callback: Cancelable,
        onSuccess: () -> Unit,
        onError: (code: Int, msg: String) -> Unit
    ) {
        val job = scope.launch {
            RoomLocaleUpdateTask(this@TranslationChannelEngine, sourceLocales, targetLocales, onSuccess, onError).run()
        }
        (callback as? CancelableCallback)?.registerCancelAction {
            cancelJob(job)
        }
    }

    override fun updateSpeaker(
        devIds: List<TmkSpeaker>,
        extras: Cancelable,
        callback: ActionCallback
    ) {
        val job = scope.launch(Dispatchers.IO) {
            RoomTtsUpdateTask(this@TranslationChannelEngine, devIds, extras, callback).dispatchResult()
        }
        (extras as? CancelableCallback)?.registerCancelAction {
            cancelJob(job)
        }
    }

    override fun pushAudio(
        audioData: ByteArray,
        effectiveSize: Int,
        parameters: ByteArray?
    ) {
        dialogClient?.sendAudio(audioData, config.sampleRate, config.channelNum)
        parameters?.let {
            TraceMetadataParser.parse(it)?.let { info ->
                session.startAudio(info.role, info.traceId) { segment -> onAudioSegment(segment) }
            }
            if (dialogClient != null) {
                DialogClient.sendParameters(it)
                return
            }
        }
    }

    fun getLanguagePair(bubbleId: String, locale: String?, dstCode: String?): Pair<String, String> {
        val sourceLang = if (this::config.isInitialized) config.sourceLang else ""
        return langPairCache.computeIfAbsent(bubbleId) { resolveLangPair(locale, sourceLang, dstCode) }
    }

    fun toResult(message: SpeechMessage): Result {
        val sessionId = resolveSessionId(message)
        val mid = message.bubbleId.ifEmpty { sessionId }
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

        val normalizedExtra = ExtraDataMerger.putIfAbsentTrimmed(message.traceId, extra)

        return Result.Builder()
            .setSessionId(sessionId)
            .setBubbleId(mid)
            .setData(message.text)
            .setSrcCode(langPair.first)
            .setDstCode(langPair.second)
            .setIsLast(isLast)
            .setExtraData(normalizedExtra)
            .build()
    }

    fun toTranslationResult(message: SpeechMessage): Result {
        val sessionId = resolveSessionId(message)
        val mid = message.bubbleId.ifEmpty { sessionId }
        val isLast = message.state == finalState
        val translationText = message.translations.values.firstOrNull()?.text ?: ""
        val dstCode = message.translations.keys.firstOrNull()
        val langPair = getLanguagePair(mid, message.locale, dstCode)

        val extra = buildMessageMap(message, mid)
        val normalizedExtra = ExtraDataMerger.putIfAbsentTrimmed(message.traceId, extra)

        return Result.Builder()
            .setSessionId(sessionId)
            .setBubbleId(mid)
            .setData(translationText)
            .setSrcCode(langPair.first)
            .setDstCode(langPair.second)
            .setIsLast(isLast)
            .setExtraData(normalizedExtra)
            .build()
    }

    fun buildResult(messageId: Int, text: String, extra: MutableMap<String, Any?>): Result {
        return Result.Builder()
            .setSessionId(messageId).setData(text)
            .setSrcCode(config.sourceLang)
            .setDstCode(config.targetLang)
            .setExtraData(extra)
            .build()
    }

    /*
     * Turns incoming SpeechMessage objects into translation Results, and posts results,
     * pending-request callbacks and errors to the main thread. It also starts playback on dialogClient
     * in callback or pull mode, and checks room locales after a join. config is lateinit, so
     * startPlayback, reconcileLocale and buildLogContext throw if it is read before it is assigned;
     * only buildResult checks whether it is initialized. pendingRequest holds at most one callback,
     * which is taken and cleared atomically so that it is notified once.
     */
    @JvmField
    val pendingRequest = AtomicReference<ChannelCallback?>(null)
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The session id is the value returned by resolveSessionId. The bubble id is
     * message.bubbleId when it is non-empty; otherwise it is "sid_" plus that value. For example,
     * a null bubbleId with a resolved value of 42 gives "sid_42".
     */
    fun buildResult(message: SpeechMessage): Result {
        val sessionId = resolveSessionId(message)
        val bubbleId = message.bubbleId.takeUnless { it.isEmpty() } ?: "sid_${sessionId}"
        val fog = StringFogHolder.impl
        // The base extra data always holds four entries: two fixed decrypted strings, the bubble
        // id, and message.isEnd.
        val base = mutableMapOf<String, Any>(
            fog.decrypt(byteArrayOf(126, -83, -70, -29, -5), byteArrayOf(27, -37, -33, -115, -113, -12, 119, -55)) to
                fog.decrypt(
                    byteArrayOf(-119, -24, 77, -68, 120, 56, -14, -103, -104),
                    byteArrayOf(-3, -100, 62, -29, 11, 76, -109, -19)
                ),
            fog.decrypt(byteArrayOf(-13, -112, -12, 91), byteArrayOf(-104, -7, -102, 63, 123, 48, 114, 37)) to
                fog.decrypt(
                    byteArrayOf(-72, 57, -125, 86, -39, -67, 30, 98, -87),
                    byteArrayOf(-52, 77, -16, 9, -86, -55, 127, 22)
                ),
            fog.decrypt(
                byteArrayOf(-85, 38, 92, -4, -56, -10, -16, 67, -83),
                byteArrayOf(-55, 83, 62, -98, -92, -109, -81, 42)
            ) to bubbleId,
            fog.decrypt(
                byteArrayOf(68, -72, -113, 32, 113, 104),
                byteArrayOf(45, -53, -48, 69, 31, 12, 43, 30)
            ) to message.isEnd
        )
        // The channel, sessionId and chunkId entries are added only when they are non-blank, so a
        // null or blank field leaves its key out of the map.
        message.channel.takeIf { it.isNotBlank() }?.let {
            base[fog.decrypt(
                byteArrayOf(-117, -125, 50, 3, -128, 40, -25),
                byteArrayOf(-24, -21, 83, 109, -18, 77, -117, 74)
            )] = it
        }
        message.sessionId.takeIf { it.isNotBlank() }?.let {
            base[fog.decrypt(
                byteArrayOf(-126, -74, 38, 69, -109, -107, 9, -71, -104, -73),
                byteArrayOf(-15, -45, 85, 54, -6, -6, 103, -26)
            )] = it
        }
        message.chunkId.takeIf { it.isNotBlank() }?.let {
            base[fog.decrypt(
                byteArrayOf(97, -38, 8, 126, 78, 89, -125, -8),
                byteArrayOf(2, -78, 125, 16, 37, 6, -22, -100)
            )] = it
        }
        // The source and target codes are null until config is assigned, so this method does not
        // throw before configuration. Extra data comes from ExtraDataMerger.putIfAbsentTrimmed, given the
        // traceId and the base map.
        return Result.Builder()
            .setSessionId(sessionId)
            .setBubbleId(bubbleId)
            .setData(
                fog.decrypt(
                    byteArrayOf(-111, -1, 69, -59, -70, 31, 123, 20, -128),
                    byteArrayOf(-27, -117, 54, -102, -55, 107, 26, 96)
                )
            )
            .setSrcCode(if (::config.isInitialized) config.sourceLang else null)
            .setDstCode(if (::config.isInitialized) config.targetLang else null)
            .setIsLast(message.isEnd)
            .setExtraData(ExtraDataMerger.putIfAbsentTrimmed(message.traceId, base))
            .build()
    }

    // ═══════════════════════════════════════════════════════════════════
    //  回调分发
    // ═══════════════════════════════════════════════════════════════════

    fun deliverResult(type: String, result: Result) {
        // Dispatch always happens later on the main thread, even when this is called from the main
        // thread itself.
        mainHandler.post { dispatchEvent(type, result) }
    }

    fun startPlayback() {
        val audio = dialogClient ?: return
        when (config.playbackAudioDataMode) {
            TmkTranslationPlaybackAudioDataMode.CALLBACK_MODE -> audio.startCallbackPlayback(playbackListener)
            // Pull mode passes the pull interval, sample rate, channel count and chunk length.
            // Each pulled chunk is forwarded to forwardAudio.
            TmkTranslationPlaybackAudioDataMode.PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA -> audio.startPullPlayback(
                config.playbackAudioPullConfig.intervalMs,
                config.sampleRate,
                config.channelNum,
                config.playbackAudioPullConfig.lengthInByte
            ) { data -> forwardAudio(data) }
        }
    }

    fun deliverPending() {
        // A null here means nothing is pending or it was already delivered, so nothing is posted.
        val req = pendingRequest.getAndSet(null) ?: return
        mainHandler.post { notifySuccess(req) }
    }

    fun deliverPendingError(code: Int, msg: String) {
        // The callback is cleared before it is posted, so a later deliverPending finds nothing and
        // returns.
        val req = pendingRequest.getAndSet(null) ?: return
        mainHandler.post { notifyError(req, code, msg) }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  房间语言配置校验与自动修正
    // ═══════════════════════════════════════════════════════════════════

    fun reconcileLocale(response: TmkTranslationRoomDialogResponse) {
        // One locale per translation entry, in list order.
        val builtLocales = response.translationList.map { it.locale }
        val expectedLocale = config.targetLang
        // Only update the room when the joined locales call for it
        if (!NameUniquenessChecker.isUnique(ArrayList(builtLocales), expectedLocale)) return

        // This is written at level 'W' and records both the built and expected locale lists.
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            StringFogHolder.impl.decrypt(
                byteArrayOf(119, 72, 63, 12, 93, -26, -62, -76),
                byteArrayOf(32, 7, 109, 71, 27, -86, -115, -29)
            ),
            "auto reconcile locale after join: built=$builtLocales expected=$expectedLocale",
            'W'
        )
        // The source list holds config.sourceLang and the target list holds the expected locale.
        // Success is ignored through noop, and failures go to ignoreError.
        updateRoomLocale(
            listOf(config.sourceLang),
            listOf(expectedLocale),
            CancelableCallback(),
            { noop() },
            { code, msg -> ignoreError(code, msg) }
        )
    }

    /*
     * Adapts a translation channel engine. An inner result listener passes each received audio frame's
     * bytes and index to the engine's callback. Companion helpers turn a speech message into display
     * text and into a keyed map. Keys and fallback strings are decrypted at runtime through the shared
     * string holder rather than stored as literals.
     */
    /**
     * Atomic flag that is false at construction, so reads and compare-and-set calls from different
     * threads see one value.
     */
    @JvmField
    val released = AtomicBoolean(false)

    // Forwards incoming audio frames to the engine callback; the other callbacks are ignored.
    @JvmField
    val playbackListener = object : ResultListener {

        override fun onAudioFrame(
                text: String?,
                start: Int,
                end: Int,
                lang: Int,
                index: Int,
                status: Int,
                extra: ByteArray,
                timeStampMs: Long
        ) {
            val engine = this@TranslationChannelEngine
            // Only the payload bytes and the index are passed on. The text, positions, language,
            // status and timestamp are dropped, and with no callback set the frame is discarded.
            engine.resultArena?.handleAudioData(engine, extra, index, null)
        }

        override fun onDataBytes(id: String?, bytes: ByteArray, index: Int, status: Int, flags: Int) {
        }

        override fun onDataBuffer(id: String?, index: Int, status: Int, buffer: ByteBuffer?) {
        }
    }

    /*
     * Resolves source and target language pairs for translation events, and sends events to the
     * listener, runtime state changes to updateRuntimeState, operation results to callbacks and
     * audio to channelCallback. The language pair comes from an explicit target hint or, failing that,
     * from the lateinit config, so config must be assigned before language resolution or audio
     * forwarding can use it.
     */
    private val eventSinkContext by lazy { buildLogContext(this) }
    // Language pairs cached per bubble id.
    private val langPairCache = ConcurrentHashMap<String, Pair<String, String>>()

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
        callback?.onEvent(eventType, event)
    }

    private fun onChannelStateChanged(
        state: TmkTranslationChannelState,
        reason: TmkTranslationChannelStateReason,
        httpCode: Int?,
        message: String,
        recoverable: Boolean
    ) {
        updateRuntimeState(state, reason, httpCode, message, recoverable)
    }

    private fun notifySuccess(callback: ChannelCallback) {
        callback.onSuccess()
    }

    private fun notifyError(callback: ChannelCallback, code: Int, message: String) {
        callback.onError(code, message)
    }

    // No-op message handler.
    private fun onAudioSegment(message: String) = Unit

    private fun cancelJob(job: Job) {
        job.cancel()
    }

    private fun forwardAudio(audioData: ByteArray) {
        // Reads config without an initialization check, so forwarding before config is assigned
        // throws UninitializedPropertyAccessException.
        resultArena?.handleAudioData(this, audioData, config.channelNum, null)
    }

    /**
     * buildLogContext reads engine.config directly, so the engine must already have its config
     * assigned.
     */
    companion object {
        // Message state that marks a result as the last one.
        var finalState: String = "final"

        // ═══════════════════════════════════════════════════════════════════
        //  SdkDiagnosisManager — 日志拼接辅助
        // ═══════════════════════════════════════════════════════════════════

        @JvmStatic
        fun buildLogContext(engine: TranslationChannelEngine): DialogTracker = DialogTracker.create(
            engine.config.extraParams,
            TranslationLabels.OFFLINE_SDK_TEXT,
            TranslationLabels.labelForMode(engine.config.defaultMode),
            TranslationLabels.labelForScenario(engine.config.scenario)
        )

        /**
         * Decrypted once, when the companion object is initialised.
         */
        @JvmField
        val TAG: String =
                StringFogHolder.instance.decrypt(
            byteArrayOf(
                0x6E,0xFA.toByte(),0x85.toByte(),0x87.toByte(),0x53,0x7A,0x38,0xB9.toByte(),0x69
            ),
            byteArrayOf(
                0x0D,0x95.toByte(),0xE8.toByte(),0xF7.toByte(),0x3F,0x1F,0x4C,0xDC.toByte()
            )
        )

        // Empty callback.
        @JvmStatic
        fun noop() {
        }

        // Empty result callback; code and message are ignored.
        @JvmStatic
        fun ignoreError(code: Int, msg: String) {
        }

        @JvmStatic
        fun resolveSessionId(message: SpeechMessage): String {
            // Falls back in order from sessionId to chunkId to a decrypted default. Null counts as empty and
            // whitespace-only counts as blank, so sessionId "  " with chunkId "hi"
            // yields "hi".
            return message.sessionId
                    .orEmpty()
                    .ifBlank { message.chunkId }
                    .ifBlank { StringFogHolder.instance.decrypt(
                        byteArrayOf(0x08),
                        byteArrayOf(0x38, 0x1D, 0x97.toByte(), 0x97.toByte(), 0x9E.toByte(), 0x89.toByte(), 0xB4.toByte(), 0xF6.toByte())
                    ) }
        }

        @JvmStatic
        fun buildMessageMap(message: SpeechMessage, text: String): MutableMap<String, Any?> {
            val fog = StringFogHolder.instance
            // Always holds three entries: the channel, the caller's text and the locale.
            val map = mutableMapOf<String, Any?>(
                fog.decrypt(
                    byteArrayOf(0xC5.toByte(), 0x7C, 0x9B.toByte(), 0x49, 0x58, 0xC0.toByte(), 0x07),
                    byteArrayOf(0xA6.toByte(), 0x14, 0xFA.toByte(), 0x27, 0x36, 0xA5.toByte(), 0x6B, 0xD2.toByte())
                ) to (message.channel),
                fog.decrypt(
                    byteArrayOf(0xC1.toByte(), 0x4E, 0x44, 0x19, 0x2E, 0x2F, 0x1E, 0x4F, 0xC7.toByte()),
                    byteArrayOf(0xA3.toByte(), 0x3B, 0x26, 0x7B, 0x42, 0x4A, 0x41, 0x26)
                ) to text,
                fog.decrypt(
                    byteArrayOf(0xB2.toByte(), 0x60, 0xD8.toByte(), 0xC3.toByte(), 0xAF.toByte(), 0xDC.toByte()),
                    byteArrayOf(0xDB.toByte(), 0x13, 0x87.toByte(), 0xA6.toByte(), 0xC1.toByte(), 0xB8.toByte(), 0x05, 0x48)
                ) to message.locale
            )
            // The optional entry is only added when the message carries a non-blank value.
            val optional = message.chunkId
            if (optional.isNotBlank()) {
                // This is the only conditional key, so callers must handle the case where it is
                // absent.
                map[fog.decrypt(
                    byteArrayOf(0x90.toByte(), 0x99.toByte(), 0xF2.toByte(), 0x5E, 0xF4.toByte(), 0x48, 0x1C, 0xF0.toByte()),
                    byteArrayOf(0xF3.toByte(), 0xF1.toByte(), 0x87.toByte(), 0x30, 0x9F.toByte(), 0x17, 0x75, 0x94.toByte())
                )] = optional
                return map
            }
            return map
        }

        // Drops any region after the first '-' or '_' and lowercases with Locale.ROOT, so "en-US"
        // and "EN_gb" both become "en" whatever the device locale.
        private fun normalizeLangCode(code: String): String {
            return code.substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)
        }
    }
}
