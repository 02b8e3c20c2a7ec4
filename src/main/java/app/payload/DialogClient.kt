/*
 * The dialog client of an online translation channel. It wraps the three things a channel talks
 * through: the Agora RTC engine (AgoraEngineWrapper), which carries the pushed audio out and the
 * translated speech back; the RTM client (RtmClientWrapper), whose channel messages carry the
 * recognised and translated text; and the create-dialog request, whose answer names the room and
 * the tokens and uids both join with. initialize creates the RTC engine, start records the mode
 * and the listener, request creates a dialog and prepareRoom joins its room: RTC first (a custom
 * track per speaker, audio only from its subscribe uid), then RTM login and subscribe.
 * sendDialog joins a room's existing dialog the same way. The connection changes of both
 * channels become one channel state for the engine (onStateChanged); RTM messages are
 * normalised, validated and handed on as SpeechMessages (messageCallback) and trace events
 * (callback).
 */
package app.payload

import android.content.Context
import app.channel.ChannelKind
import app.channel.ChannelStatus
import app.config2.RoomUpdateService
import app.diagnosis.AgoraEngineWrapper
import app.diagnosis.RtmClientWrapper
import app.diagnosis3.AudioWorkflow
import app.diagnosis3.WorkflowStage
import app.message.PayloadTypes
import app.net.RoomApiClient
import app.result.ApiResult
import app.result.AudioFrameListener
import app.result.Channel
import app.result.EngineEventListener
import app.result.SpeakerRoute
import app.result.SpeakerVolumeInfo
import app.result.RemoteAudioMetrics
import app.result.TtsChannelManager
import app.result.PacketLossMetrics
import app.result.LocalAudioMetrics
import app.result.RtcEngineParams
import app.translation.channel.ChannelCallback
import app.translation.channel.DialogEventListener
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.BusinessParams
import co.rendania.sdk.common.models.LingCastParams
import co.rendania.sdk.lingcast.net.model.BaseMessage
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import co.rendania.sdk.lingcast.net.model.SpeechResponse
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.agora.rtc2.RtcEngine
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import org.json.JSONObject
import playback.FrameListener
import playback.PlaybackAudioPuller
import result.ResultListener
import app.translation.listener.EngineEventListener as DialogEngineListener

class DialogClient : EngineEventListener, AudioFrameListener {

    /** The steps of joining a dialog, as they are logged. */
    enum class SessionStage { REQUEST, MEDIA_JOIN, LOGIN, CHANNEL_JOIN, SUBSCRIBED, CLOSE }

    /** What joining a room needs: the RTM app id, user and token, and one RTC route per speaker. */
    private class RoomJoin(val appId: String, val uid: String, val token: String, val routes: List<SpeakerRoute>)

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** One message at a time, in arrival order: a partial never overtakes its final. */
    private val messageDispatcher = Dispatchers.IO.limitedParallelism(1)
    val roomApiClient = RoomApiClient()

    /** Set by close; callbacks of the joins it ended are only logged. prepareRoom clears it. */
    @Volatile var isClosed = false
    /** Set by close(true); the client takes no further room. */
    @Volatile var isDisposed = false

    /** The channel state for the engine: state, reason, message, whether recoverable, code. */
    var onStateChanged: ((TmkTranslationChannelState, TmkTranslationChannelStateReason, String, Boolean, Int?) -> Unit)? = null
    internal var messageCallback: ((SpeechMessage) -> Unit)? = null
    var callback: DialogEngineListener? = null
    var eventListener: DialogEventListener? = null
    /** Told once when the message channel of the room being prepared is up or has failed. */
    var engineCallback: ChannelCallback? = null

    var recognizeLocale: String = ""
    var translateLocale: String = ""
    var firstLocale: String = ""
    var secondLocale: String = ""
    @Volatile var roomId: String = ""

    var loginResult = CompletableDeferred<Unit>()
    var subscribeResult = CompletableDeferred<Unit>()

    private var dialogKind = 1
    private var lingCastParams = LingCastParams()
    private var roomJoin: RoomJoin? = null
    internal var ttsChannels: TtsChannelManager? = null
    private var mediaJoined = CompletableDeferred<Unit>()
    private val statuses = ConcurrentHashMap<ChannelKind, ChannelStatus>()
    private val audioLock = Any()
    private var pendingAudio = ByteArray(0)
    @Volatile private var playbackListener: ResultListener? = null
    private val playbackIndex = AtomicInteger(0)

    /** Receives what the room's RTM client delivers: its messages and its connection changes. */
    private val messageHandler = object : RtmEventHandler {
        override fun handleMessage(channel: String, data: ByteArray) {
            if (isClosed || isDisposed || channel != roomId) return
            scope.launch(messageDispatcher, block = processLambda(String(data, Charsets.UTF_8)))
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            // RTM: 4 reconnecting, 5 failed (8 is an invalid or expired token), 3 connected again.
            if (isClosed || statuses[ChannelKind.MESSAGE] == null) return
            when (state) {
                4 -> updateChannelState(ChannelKind.MESSAGE, ChannelStatus.RECONNECTING, TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE, "rtm reconnecting reason=$reason")
                5 -> if (reason == 8) reportChannelFailure(TmkTranslationChannelStateReason.SESSION_EXPIRED, ErrorCodes.SESSION_EXPIRED, "rtm token expired")
                     else reportChannelFailure(TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE, 2003004, "rtm connection failed reason=$reason")
                3 -> if (statuses[ChannelKind.MESSAGE] == ChannelStatus.RECONNECTING) {
                    updateChannelState(ChannelKind.MESSAGE, ChannelStatus.CONNECTED, TmkTranslationChannelStateReason.STARTED, "rtm reconnected")
                }
            }
        }
    }

    fun initialize(
        context: Context,
        rtcParams: RtcEngineParams,
        engineBaseUrl: String,
        businessParams: BusinessParams,
        lingCastParams: LingCastParams,
    ): Boolean {
        log(SessionStage.REQUEST, "initialize url=$engineBaseUrl workflow=${lingCastParams.workflowLogFileName}")
        val wrapper = AgoraEngineWrapper()
        val result = wrapper.createEngine(rtcParams, this)
        if (result !is ApiResult.Ok) {
            SdkDiagnosisManager.e(TAG, "rtc engine create failed $result")
            return false
        }
        engineWrapper = wrapper
        this.lingCastParams = lingCastParams
        return true
    }

    /** kind 1 is a one-channel dialog (LISTEN), 2 a one-to-one dialog with a route per speaker. */
    fun start(kind: Int, mode: TransModeType, listener: DialogEventListener?) {
        dialogKind = kind
        eventListener = listener
        isClosed = false
        // The channel's LingCast workflow: its directory takes the d/i/w/e lines and the captured audio.
        synchronized(audioLock) { if (!isDisposed && SdkDiagnosisManager.isEnabled()) AudioWorkflow.startWorkflow(lingCastParams, mode, TmkTranslationSDK.SDK_VERSION) }
        log(SessionStage.REQUEST, "start kind=$kind mode=$mode")
    }

    fun removeListener(listener: DialogEventListener?) {
        if (eventListener === listener) eventListener = null
    }

    internal suspend fun request(nonce: String, call: CreateDialogOneChannelRequest): CreateDialogRes? = onDialogCreated(nonce, call())

    internal suspend fun request(roomNo: String, call: CreateDialogRequest): CreateDialogRes? = onDialogCreated(roomNo, call())

    private suspend fun onDialogCreated(tag: String, response: Any?): CreateDialogRes? {
        val reply = response as? BaseResponse<*> ?: throw IllegalStateException("create dialog $tag: no response")
        if (reply.code != 0) throw IllegalStateException("create dialog $tag failed code=${reply.code} ${reply.message}")
        val dialog = reply.data as? CreateDialogRes ?: throw IllegalStateException("create dialog $tag: no dialog")
        val speakers = dialog.speakers.orEmpty().map { SpeakerRoute(it.channel, uidOf(it.connectUid), it.connectToken, uidOf(it.subscribeUid), false) }
        roomJoin = RoomJoin(dialog.rtcAppId, dialog.connectUid, dialog.tokenInfo.token,
            routesOf(dialog.roomNo, dialog.connectUid, dialog.connectToken, dialog.translationList.map { it.locale to it.subscribeUid }, speakers))
        PrepareRoomJob(this, dialog).run()
        return dialog
    }

    /** Joins the room of an existing dialog; true once both of its channels are connected. */
    suspend fun sendDialog(response: TmkTranslationRoomDialogResponse): Boolean {
        val speakers = response.speakers.map { SpeakerRoute(it.channel, uidOf(it.connectUid), it.connectToken, uidOf(it.subscribeUid), false) }
        roomJoin = RoomJoin(response.rtcAppId, response.connectUid, response.token,
            routesOf(response.roomNo, response.connectUid, response.connectToken, response.translationList.map { it.locale to it.subscribeUid }, speakers))
        prepareRoom(response.roomNo)
        return statuses[ChannelKind.MEDIA] == ChannelStatus.CONNECTED && statuses[ChannelKind.MESSAGE] == ChannelStatus.CONNECTED
    }

    // One route for a one-channel dialog, subscribing to the translation into translateLocale (or
    // the first one); one route per speaker for a one-to-one dialog, the first of them primary.
    private fun routesOf(room: String, uid: String, token: String, translations: List<Pair<String, String>>, speakers: List<SpeakerRoute>): List<SpeakerRoute> {
        if (dialogKind == 2 && speakers.isNotEmpty()) return speakers.mapIndexed { i, route -> route.copy(isPrimary = i == 0) }
        val subscribe = translations.firstOrNull { it.first == translateLocale } ?: translations.firstOrNull()
        return listOf(SpeakerRoute(room, uidOf(uid), token, uidOf(subscribe?.second.orEmpty()), true))
    }

    /** Joins the room: RTC with every route, then the RTM login and subscription of the room. */
    suspend fun prepareRoom(roomNo: String) {
        val join = roomJoin ?: return
        if (isDisposed) return
        isClosed = false
        roomId = roomNo
        val wrapper = engineWrapper
        if (wrapper == null) {
            reportChannelFailure(TmkTranslationChannelStateReason.ENGINE_ERROR, ErrorCodes.INVALID_STATE, "rtc engine not created")
            eventListener?.onError()
            return
        }
        log(SessionStage.MEDIA_JOIN, "room=$roomNo routes=${join.routes.size}")
        ttsChannels?.releaseAll()
        val manager = TtsChannelManager(wrapper).also { ttsChannels = it }
        mediaJoined = CompletableDeferred()
        updateChannelState(ChannelKind.MEDIA, ChannelStatus.CONNECTING, TmkTranslationChannelStateReason.RTC_CONNECTING, "rtc joining room=$roomNo")
        for ((i, route) in join.routes.withIndex()) {
            val joined = if (i == 0) manager.joinPrimary(roomNo, route) else manager.joinSecondary(roomNo, route)
            if (joined is TtsChannelManager.ConnectResult.Failure) {
                manager.releaseAll()
                reportChannelFailure(TmkTranslationChannelStateReason.ENGINE_ERROR, 2003004, joined.message)
                eventListener?.onError()
                return
            }
            val binding = (joined as TtsChannelManager.ConnectResult.Success).binding
            manager.bindings[binding.connection] = binding
        }
        mediaJoined.await()
        val attempt = attemptCounter.incrementAndGet()
        val channel = RtmClientWrapper()
        loginResult = CompletableDeferred()
        subscribeResult = CompletableDeferred()
        val previous = currentChannel
        currentChannel = channel
        // A client of an earlier room is logged out first; the login goes on either way.
        if (previous != null) previous.logout(LoginAfterLogoutCallback(this, channel, attempt)) else loginChannel(channel, attempt)
        AwaitLoginJob(this).run()
    }

    /** Logs the RTM client of the current attempt in, unless a later attempt or close replaced it. */
    fun loginChannel(channel: Channel, attempt: Int) {
        val join = roomJoin
        if (isClosed || join == null || attemptCounter.get() != attempt || currentChannel !== channel) return
        log(SessionStage.LOGIN, "uid=${join.uid} room=$roomId")
        val joined = ChannelJoinCallback(this, Ref.IntRef().apply { element = attempt }, channel, roomId)
        val created = runCatching { channel.login(join.appId, join.token, join.uid, messageHandler, joined) }.getOrDefault(false)
        if (!created) {
            reportChannelFailure(TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE, 2003004, "rtm client create failure")
            loginResult.completeExceptionally(IllegalStateException("rtm client create failure"))
        }
    }

    /** Succeeds once the room's channel is subscribed; fails when the login or subscribe fails. */
    suspend fun awaitLogin(): Result<Unit> = runCatching {
        select { loginResult.onAwait { }; subscribeResult.onAwait { } }
    }

    /** Ends the preparation of a room: its one-shot callback has had its answer. */
    fun release() {
        engineCallback = null
    }

    fun handleError(error: Throwable, fatal: Boolean) {
        val message = error.message ?: "rtm login failure"
        SdkDiagnosisManager.e(TAG, "dialog channel error fatal=$fatal $message", error)
        if (fatal) {
            ttsChannels?.releaseAll()
            statuses[ChannelKind.MEDIA] = ChannelStatus.DISCONNECTED
        }
        engineCallback?.onError(2003004, message)
    }

    fun notifyTimeout(message: String) {
        // Joins still on their way belong to no attempt any more.
        attemptCounter.incrementAndGet()
        reportChannelFailure(TmkTranslationChannelStateReason.ENGINE_ERROR, ErrorCodes.NETWORK_UNAVAILABLE, message)
    }

    fun log(stage: SessionStage, message: String) {
        SdkDiagnosisManager.d(TAG, "[$stage] $message")
    }

    /** Records one channel's status and tells the engine the state of the whole dialog. */
    fun updateChannelState(kind: ChannelKind, status: ChannelStatus, reason: TmkTranslationChannelStateReason, message: String, code: Int? = null) {
        statuses[kind] = status
        val state = when {
            status == ChannelStatus.FAILED -> TmkTranslationChannelState.FAILED
            status == ChannelStatus.RECONNECTING -> TmkTranslationChannelState.RECONNECTING
            statuses[ChannelKind.MEDIA] == ChannelStatus.CONNECTED && statuses[ChannelKind.MESSAGE] == ChannelStatus.CONNECTED -> TmkTranslationChannelState.RUNNING
            else -> TmkTranslationChannelState.STARTING
        }
        onStateChanged?.invoke(state, reason, message, status != ChannelStatus.FAILED, code)
    }

    fun reportChannelFailure(reason: TmkTranslationChannelStateReason, code: Int, message: String) {
        val kind = if (reason == TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE || reason == TmkTranslationChannelStateReason.SESSION_EXPIRED) ChannelKind.MESSAGE else ChannelKind.MEDIA
        SdkDiagnosisManager.w(TAG, "channel failure kind=$kind code=$code $message")
        updateChannelState(kind, ChannelStatus.FAILED, reason, message, code)
    }

    /** Pushes 16-bit PCM in 20 ms frames; a rest shorter than a frame waits for the next call. Returns the frames pushed. */
    fun sendAudio(data: ByteArray, sampleRate: Int, channels: Int): Int {
        val wrapper = engineWrapper ?: return 0
        val frameBytes = sampleRate / 50 * channels * 2
        if (isClosed || frameBytes <= 0) return 0
        AudioWorkflow.appendAudio(WorkflowStage.INPUT_AUDIO, data, sampleRate, channels, "")
        synchronized(audioLock) {
            val buffer = if (pendingAudio.isEmpty()) data else pendingAudio + data
            var offset = 0
            while (buffer.size - offset >= frameBytes) {
                val result = wrapper.pushAudio20msFrame(buffer.copyOfRange(offset, offset + frameBytes), sampleRate, channels)
                if (result !is ApiResult.Ok) SdkDiagnosisManager.w(TAG, "push audio frame failed $result")
                offset += frameBytes
            }
            pendingAudio = buffer.copyOfRange(offset, buffer.size)
            return offset / frameBytes
        }
    }

    suspend fun updateRoomLocale(sourceLangs: List<String>, targetLangs: List<String>): SpeechResponse =
        RoomUpdateService.updateRoomLocale(roomId, sourceLangs, targetLangs)

    /** TTS audio by callback: the engine hands each remote frame before mixing to the listener. */
    fun startCallbackPlayback(listener: ResultListener) {
        playbackListener = listener
        playbackIndex.set(0)
        engineWrapper?.setAudioFrameListener(this)
    }

    /** TTS audio by pull: frames of intervalMs are pulled from the engine on their own thread. */
    fun startPullPlayback(intervalMs: Int, sampleRate: Int, channels: Int, lengthInByte: Int?, onData: (ByteArray) -> Unit) {
        engineWrapper?.engine?.setExternalAudioSink(true, sampleRate, channels)
        PlaybackAudioPuller.frameListener = FrameListener { onData(it) }
        thread(name = "playback-puller", isDaemon = true) {
            PlaybackPullJob(intervalMs, sampleRate, channels, lengthInByte).start()
        }
    }

    /** Leaves the room's channels; close(true) also releases the engine and the client for good. */
    fun close(release: Boolean) {
        isClosed = true
        if (release) isDisposed = true
        val attempt = attemptCounter.incrementAndGet()
        log(SessionStage.CLOSE, "release=$release room=$roomId")
        playbackListener = null
        engineWrapper?.setAudioFrameListener(null)
        ttsChannels?.releaseAll()
        ttsChannels = null
        statuses.clear()
        synchronized(audioLock) {
            pendingAudio = ByteArray(0)
            if (release) SdkDiagnosisManager.clearLingCastWorkflow()
        }
        currentChannel?.let { channel ->
            if (release) {
                currentChannel = null
                channel.logout(LogoutCallback())
            } else {
                channel.logout(ClosedChannelLogoutCallback(this, channel, attempt))
            }
        }
        if (release) {
            engineWrapper = null
            RtcEngine.destroy()
            scope.cancel()
        }
    }

    /**
     * Normalises and validates one RTM message. A speech chunk (DATA) goes to messageCallback, and
     * its trace id to callback as a partial, final or translation result; other messages are
     * passed to callback as they are. A message that breaks the rules is reported and dropped.
     */
    fun process(payload: String) {
        try {
            val json = PayloadNormalizer.normalize(JSONObject(payload))
            val type = PayloadValidator.requireType(json)
            PayloadValidator.validatePayload(type, json)
            if (type != PayloadTypes.DATA.type) {
                callback?.showMessage(payload)
                return
            }
            val base: BaseMessage<JsonObject> = gson.fromJson(json.toString(), object : TypeToken<BaseMessage<JsonObject>>() {}.type)
            val message = gson.fromJson(base.data, SpeechMessage::class.java)
            if (message.traceId.isNullOrEmpty()) message.traceId = base.trace_id
            messageCallback?.invoke(message)
            val trace = message.traceId ?: return
            when {
                !message.translations.isNullOrEmpty() -> callback?.onTranslationResult(trace, trace)
                message.isEnd -> callback?.onFinalResult(trace, trace)
                else -> callback?.onPartialResult(trace, trace)
            }
        } catch (e: Exception) {
            SdkDiagnosisManager.w(TAG, "[RTM][Message] outcome=dropped reason=${e.javaClass.simpleName} ${e.message}")
            callback?.showError(e.message ?: e.javaClass.simpleName)
        }
    }

    override fun onError(code: Int, message: String?) {
        SdkDiagnosisManager.w(TAG, "[RTC] error code=$code $message")
    }

    override fun onJoinChannelSuccess(uid: Int, channel: String?) {
        if (isClosed || mediaJoined.isCompleted) return
        updateChannelState(ChannelKind.MEDIA, ChannelStatus.CONNECTED, TmkTranslationChannelStateReason.RTC_CONNECTED, "rtc joined channel=$channel uid=$uid")
        mediaJoined.complete(Unit)
    }

    override fun onUserOffline(uid: Int, reason: Int) = log(SessionStage.MEDIA_JOIN, "user offline uid=$uid reason=$reason")

    override fun onUserJoined(uid: Int) = log(SessionStage.MEDIA_JOIN, "user joined uid=$uid")

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        // RTC: 4 reconnecting, 5 failed (8 and 9 are an invalid or expired token), 3 connected again.
        if (isClosed || statuses[ChannelKind.MEDIA] == null) return
        when (state) {
            4 -> updateChannelState(ChannelKind.MEDIA, ChannelStatus.RECONNECTING, TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE, "rtc reconnecting reason=$reason")
            5 -> {
                if (reason == 8 || reason == 9) reportChannelFailure(TmkTranslationChannelStateReason.SESSION_EXPIRED, ErrorCodes.SESSION_EXPIRED, "rtc token invalid reason=$reason")
                else reportChannelFailure(TmkTranslationChannelStateReason.SERVICE_REJECTED, 2003004, "rtc connection failed reason=$reason")
                // A room still being joined stops waiting for its media channel.
                mediaJoined.completeExceptionally(IllegalStateException("rtc connection failed reason=$reason"))
            }
            3 -> if (statuses[ChannelKind.MEDIA] == ChannelStatus.RECONNECTING) {
                updateChannelState(ChannelKind.MEDIA, ChannelStatus.CONNECTED, TmkTranslationChannelStateReason.RTC_CONNECTED, "rtc reconnected")
            }
        }
    }

    override fun onStreamMessageError(uid: Int, streamId: Int, code: Int, missed: Int, cached: Int) =
        SdkDiagnosisManager.w(TAG, "[RTC] stream message error uid=$uid stream=$streamId code=$code missed=$missed cached=$cached")

    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) = Unit

    override fun onLocalAudioStats(stats: LocalAudioMetrics) = Unit

    override fun onRemoteAudioStats(stats: RemoteAudioMetrics) = Unit

    override fun onRtcStats(stats: PacketLossMetrics) = Unit

    override fun onAudioMetadataReceived(data: ByteArray?) {
        log(SessionStage.MEDIA_JOIN, "audio metadata received size=${data?.size ?: 0}")
    }

    /** Mic level is the local speaker's volume (uid 0), player level the total volume. */
    override fun onAudioVolumeIndication(speakers: List<SpeakerVolumeInfo>, totalVolume: Int) {
        callback?.updateLevel(speakers.firstOrNull { it.uid == 0 }?.volume ?: 0, totalVolume)
    }

    override fun onRecordAudioFrame(channelId: String?, type: Int, channels: Int, buffer: ByteBuffer?) = Unit

    override fun onPlaybackAudioFrame(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int, samplesPerSec: Int, data: ByteArray, renderTimeMs: Long) = Unit

    /** A remote user's TTS frame: handed to the callback-mode listener with its running index. */
    override fun onPlaybackAudioFrameBeforeMixingEx(uid: String, data: ByteArray, samplesPerChannel: Int, channels: Int, samplesPerSec: Int) {
        playbackListener?.onAudioFrame(uid, 0, data.size, 0, playbackIndex.getAndIncrement(), 0, data, System.currentTimeMillis())
    }

    companion object {
        private val TAG = DialogClient::class.java.simpleName
        private val gson = Gson()

        /** Each login attempt takes the next number; callbacks of older attempts are ignored. */
        @JvmField val attemptCounter = AtomicInteger(0)
        @Volatile @JvmField var currentChannel: Channel? = null
        @Volatile @JvmField var engineWrapper: AgoraEngineWrapper? = null

        /** Sends the trace metadata of the audio being pushed along with it. */
        @JvmStatic
        fun sendParameters(parameters: ByteArray) {
            engineWrapper?.engine?.sendAudioMetadata(parameters)
        }

        @JvmStatic
        fun forgetChannel(channel: Channel, attempt: Int) {
            if (currentChannel === channel && attemptCounter.get() == attempt) currentChannel = null
        }

        private fun uidOf(uid: String): Int = uid.toIntOrNull() ?: 0
    }
}
