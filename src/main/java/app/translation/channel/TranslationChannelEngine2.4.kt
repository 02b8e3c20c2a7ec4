/*
 * Turns incoming SpeechMessage objects into translation Results, and posts results,
 * pending-request callbacks and errors to the main thread. It also starts playback on audioInput
 * in callback or pull mode, and checks room locales after a join. config is lateinit, so
 * startPlayback, reconcileLocale and buildLogContext throw if it is read before it is assigned;
 * only buildResult checks whether it is initialized. pendingRequest holds at most one callback,
 * which is taken and cleared atomically so that it is notified once.
 */
package app.translation.channel

import android.os.Handler
import android.os.Looper
import app.cancel.CancelableCallback
import app.crypto2.StringFogHolder
import app.diagnosis2.DialogTracker
import app.diagnosis2.TranslationLabels
import app.payload.DialogClient
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.TmkTranslationPlaybackAudioDataMode
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import java.util.concurrent.atomic.AtomicReference

class TranslationChannelEngine : AbstractChannelEngine() {

    lateinit var config: TmkTransChannelConfig
    @JvmField
    var audioInput: DialogClient? = null
    @JvmField
    val pendingRequest = AtomicReference<ChannelCallback?>(null)
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The session id is the value returned by resolveDisplayText. The bubble id is
     * message.bubbleId when it is non-empty; otherwise it is "sid_" plus that value. For example,
     * a null bubbleId with a resolved value of 42 gives "sid_42".
     */
    fun buildResult(message: SpeechMessage): Result<String> {
        val interceptionId = resolveDisplayText(message)
        val bubbleId = message.bubbleId.takeUnless { it.isNullOrEmpty() } ?: "sid_${interceptionId}"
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
        message.channel?.takeIf { it.isNotBlank() }?.let {
            base[fog.decrypt(
                byteArrayOf(-117, -125, 50, 3, -128, 40, -25),
                byteArrayOf(-24, -21, 83, 109, -18, 77, -117, 74)
            )] = it
        }
        message.sessionId?.takeIf { it.isNotBlank() }?.let {
            base[fog.decrypt(
                byteArrayOf(-126, -74, 38, 69, -109, -107, 9, -71, -104, -73),
                byteArrayOf(-15, -45, 85, 54, -6, -6, 103, -26)
            )] = it
        }
        message.chunkId?.takeIf { it.isNotBlank() }?.let {
            base[fog.decrypt(
                byteArrayOf(97, -38, 8, 126, 78, 89, -125, -8),
                byteArrayOf(2, -78, 125, 16, 37, 6, -22, -100)
            )] = it
        }
        // The source and target codes are null until config is assigned, so this method does not
        // throw before configuration. Extra data comes from MapUtils.putIfAbsentTrimmed, given the
        // traceId and the base map.
        return Result.Builder<String>()
            .setSessionId(interceptionId)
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
            .setExtraData(MapUtils.putIfAbsentTrimmed(message.traceId, base))
            .build()
    }

    // ═══════════════════════════════════════════════════════════════════
    //  回调分发
    // ═══════════════════════════════════════════════════════════════════

    fun deliverResult(type: String, result: Result<*>) {
        // Dispatch always happens later on the main thread, even when this is called from the main
        // thread itself.
        mainHandler.post { dispatchEvent(type, result) }
    }

    fun startPlayback() {
        val audio = audioInput ?: return
        when (config.playbackAudioDataMode) {
            TmkTranslationPlaybackAudioDataMode.CALLBACK_MODE -> audio.startCallbackPlayback(listener2)
            // Pull mode passes the pull interval, sample rate, channel count and chunk length.
            // Each pulled chunk is forwarded to sendAudioData.
            TmkTranslationPlaybackAudioDataMode.PULL_MODE -> audio.startPullPlayback(
                config.playbackAudioPullConfig.intervalMs,
                config.sampleRate,
                config.channelNum,
                config.playbackAudioPullConfig.lengthInByte
            ) { data -> sendAudioData(data) }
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
        if (!NameUniquenessChecker.isUnique(builtLocales, expectedLocale)) return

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
        // Success is ignored through noop, and failures go to checkMessage.
        updateRoomLocale(
            listOf(config.sourceLang),
            listOf(expectedLocale),
            CancelableCallback(),
            { noop() },
            { code, msg -> checkMessage(code, msg) }
        )
    }

    /**
     * buildLogContext reads engine.config directly, so the engine must already have its config
     * assigned.
     */
    companion object {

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
    }
}
