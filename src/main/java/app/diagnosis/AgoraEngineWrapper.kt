/*
 * Wraps an Agora RtcEngine behind EngineApi. createEngine builds and stores the engine, and every
 * other method acts on that engine or returns early when it is absent, so createEngine must run
 * first. SDK callbacks arrive in eventHandler, which turns raw Agora stats into the app's event
 * types, logs loss rates to SdkDiagnosisManager, keeps per-range counts of remote loss in
 * key-value storage and forwards everything to the registered EngineEventListener. Raw audio
 * frames pass through audioFrameObserver, which copies buffers into byte arrays for the
 * AudioFrameListener, and outgoing 16-bit PCM is pushed into custom audio tracks stamped with the
 * engine's monotonic clock.
 */
package app.diagnosis

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

import com.tencent.mmkv.MMKV

import app.result.ApiResult
import app.result.AudioFrameListener
import app.result.ChannelOptions
import app.result.EngineApi
import app.result.EngineEventListener
import app.result.RtcConnectionId
import app.result.RtcEngineParams
import app.result.SpeakerVolumeInfo
import app.result.RemoteAudioMetrics
import app.result.PacketLossMetrics
import app.result.LocalAudioMetrics

import app.crypto2.StringFogHolder
import app.keys.AppKeys
import app.privacy.LogForwarder
import app.storage.KvStore
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.TmkTranslationSDK

import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IAudioFrameObserver
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.RtcEngineEx

import java.nio.ByteBuffer

class AgoraEngineWrapper : EngineApi {

    /**
     * Set only by createEngine. The other methods treat null as not created and return early, or
     * return -1, false or an Error.
     */
    @Volatile override var engine: RtcEngine? = null
        private set
    @Volatile private var eventListener: EngineEventListener? = null
    @Volatile private var audioFrameListener: AudioFrameListener? = null
    @Volatile private var observingAudioFrames: Boolean = false
    override var initialized: Boolean = false

    /**
     * Default track for pushAudio20msFrame and the fallback in joinChannel; -1 means no track, and
     * releaseCustomAudioTrack resets it to -1 when that track is destroyed.
     */
    override var primaryAudioTrackId: Int = -1

    /**
     * leaveChannel removes an entry from this map when one exists, and otherwise builds a
     * connection from the id.
     */
    override val connections = HashMap<RtcConnectionId, RtcConnection>()

    /**
     * Adapts Agora callbacks to EngineEventListener; every callback is a no-op while eventListener
     * is null.
     */
    override val eventHandler = object : IRtcEngineEventHandler() {
        override fun onError(err: Int) {
            // The raw error code is forwarded together with the engine's own text description of
            // it.
            eventListener?.onError(err, RtcEngine.getErrorDescription(err))
        }

        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            // The listener receives uid before channel, and elapsed is dropped.
            eventListener?.onJoinChannelSuccess(uid, channel)
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            eventListener?.onUserOffline(uid, reason)
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            eventListener?.onUserJoined(uid)
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            eventListener?.onConnectionStateChanged(state, reason)
        }

        override fun onStreamMessageError(uid: Int, streamId: Int, code: Int, missed: Int, cached: Int) {
            eventListener?.onStreamMessageError(uid, streamId, code, missed, cached)
        }

        override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
            eventListener?.onNetworkQuality(uid, txQuality, rxQuality)
        }

        override fun onLocalAudioStats(stats: LocalAudioStats?) {
            // Conversion and loss logging run only while a listener is set, so no local stats
            // reach SdkDiagnosisManager before createEngine assigns one. Null stats become an
            // all-zero LocalAudioMetrics.
            eventListener?.let { listener ->
                val metrics = LocalAudioMetrics(
                    sampleRate = stats?.sentSampleRate ?: 0,
                    bitrateBps = stats?.sentBitrate ?: 0,
                    txPacketLossRate = stats?.txPacketLossRate ?: 0,
                )
                // Local send loss is logged under a label from StringFogHolder.impl.decrypt before
                // the metrics are forwarded.
                SdkDiagnosisManager.logAgoraAudioLoss(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(123, 121, 63, -22, 76, -21),
                        byteArrayOf(14, 9, 83, -125, 34, -128, -87, -31)
                    ),
                    metrics.txPacketLossRate,
                )
                listener.onLocalAudioStats(metrics)
            }
        }

        override fun onRemoteAudioStats(stats: RemoteAudioStats?) {
            // As with local stats, nothing happens without a listener, and null stats give uid 0
            // and zero rates.
            eventListener?.let { listener ->
                val transcript = RemoteAudioMetrics(
                    uid = stats?.uid ?: 0,
                    sampleRate = stats?.receivedSampleRate ?: 0,
                    bitrateBps = stats?.receivedBitrate ?: 0,
                    audioLossRate = stats?.audioLossRate ?: 0,
                )
                // Remote loss is logged with the sender's uid so the diagnosis log can tell remote
                // users apart.
                SdkDiagnosisManager.logAgoraAudioLoss(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(119, 54, 14, 52, -107, -40, 94, 10),
                        byteArrayOf(19, 89, 121, 90, -7, -79, 48, 97)
                    ),
                    transcript.audioLossRate,
                    transcript.uid,
                )
                // 按丢包率区间累计计数
                val loss = transcript.audioLossRate
                // The ranges are contiguous, so each non-negative loss selects exactly one key.
                // For example, 12 falls in 11..15, 25 falls in 16..25 and 26 counts as above 25. A
                // negative value reaches the else branch and leaves every counter unchanged.
                val (key, label) = when {
                    loss in 0..5 -> AppKeys.REMOTE_LOSS_0_5 to StringFogHolder.impl.decrypt(
                        byteArrayOf(29, 21, -46, -68, 101, -81),
                        byteArrayOf(113, 112, -92, -39, 9, -98, -21, 55)
                    )
                    loss in 6..10 -> AppKeys.REMOTE_LOSS_6_10 to StringFogHolder.impl.decrypt(
                        byteArrayOf(-125, -30, 22, -25, 39, 49),
                        byteArrayOf(-17, -121, 96, -126, 75, 3, 125, 13)
                    )
                    loss in 11..15 -> AppKeys.REMOTE_LOSS_11_15 to StringFogHolder.impl.decrypt(
                        byteArrayOf(-117, -86, 32, -92, 4, -30),
                        byteArrayOf(-25, -49, 86, -63, 104, -47, 90, -120)
                    )
                    loss in 16..25 -> AppKeys.REMOTE_LOSS_16_25 to StringFogHolder.impl.decrypt(
                        byteArrayOf(-28, 35, 111, 36, -32, 68),
                        byteArrayOf(-120, 70, 25, 65, -116, 112, 110, -115)
                    )
                    loss > 25 -> AppKeys.REMOTE_LOSS_ABOVE_25 to StringFogHolder.impl.decrypt(
                        byteArrayOf(66, -81, 15, 65, 112, 77),
                        byteArrayOf(46, -54, 121, 36, 28, 120, 66, 51)
                    )
                    else -> null to null
                }
                if (key != null && label != null) {
                    // The stored count is read through KvStore, incremented and written back
                    // through the default MMKV instance, so a stored 4 becomes 5 for this stats
                    // callback.
                    val current = KvStore.getInt(key) + 1
                    MMKV.defaultMMKV()?.encode(key, current)
                }
                // Forwarding happens only after the loss has been logged and counted.
                listener.onRemoteAudioStats(transcript)
            }
        }

        override fun onAudioMetadataReceived(uid: Int, data: ByteArray?) {
            // The sender uid is dropped and only the payload is forwarded.
            eventListener?.onAudioMetadataReceived(data)
        }

        override fun onRtcStats(stats: RtcStats) {
            // Only the send and receive packet loss rates are carried into PacketLossMetrics.
            eventListener?.onRtcStats(
                PacketLossMetrics(
                    txPacketLossRate = stats.txPacketLossRate,
                    rxPacketLossRate = stats.rxPacketLossRate
                )
            )
        }
        override fun onAudioVolumeIndication(speakers: Array<out AudioVolumeInfo>?, totalVolume: Int) {
            // A null speaker array becomes an empty list, so the listener always receives a list;
            // totalVolume is passed through unchanged.
            val volumeInfos = speakers?.map { SpeakerVolumeInfo(it.uid, it.volume) } ?: emptyList()
            eventListener?.onAudioVolumeIndication(volumeInfos, totalVolume)
        }
    }

    /**
     * Registered with the engine only by setAudioFrameListener with a non-null listener. The
     * frames delivered depend on the position reported by getObservedAudioFramePosition.
     */
    private val audioFrameObserver = object : IAudioFrameObserver {
        override fun onRecordAudioFrame(
            channelId: String?,
            type: Int,
            samplesPerCh: Int,
            bytesPerSample: Int,
            channels: Int,
            samplesPerSec: Int,
            buffer: ByteBuffer?,
            renderTimeMs: Long,
            avsyncType: Int,
        ): Boolean {
            // Record frames pass the ByteBuffer itself to the listener without copying, along with
            // only the channel id, type and channel count.
            audioFrameListener?.onRecordAudioFrame(channelId, type, channels, buffer)
            return false
        }

        override fun onPlaybackAudioFrame(
            channelId: String?,
            type: Int,
            samplesPerCh: Int,
            bytesPerSample: Int,
            channels: Int,
            samplesPerSec: Int,
            buffer: ByteBuffer?,
            renderTimeMs: Long,
            avsyncType: Int,
        ): Boolean {
            // With a null buffer the listener is not called.
            if (buffer == null) return false
            // Copies the bytes between position and limit, and get moves the position to the
            // limit. For example, position 0 and limit 1920 give a 1920-byte array.
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            audioFrameListener?.onPlaybackAudioFrame(
                channelId,
                type,
                samplesPerCh,
                bytesPerSample,
                channels,
                samplesPerSec,
                bytes,
                renderTimeMs,
            )
            return false
        }

        override fun onMixedAudioFrame(
            channelId: String?,
            type: Int,
            samplesPerCh: Int,
            bytesPerSample: Int,
            channels: Int,
            samplesPerSec: Int,
            buffer: ByteBuffer?,
            renderTimeMs: Long,
            avsyncType: Int,
        ): Boolean {
            // Mixed frames are not forwarded anywhere.
            return false
        }

        override fun onPlaybackAudioFrameBeforeMixing(
            channelId: String?,
            uid: Int,
            type: Int,
            samplesPerCh: Int,
            bytesPerSample: Int,
            channels: Int,
            samplesPerSec: Int,
            buffer: ByteBuffer?,
            renderTimeMs: Long,
            avsyncType: Int,
            rtpTs: Int,
            playoutTs: Long,
        ): Boolean {
            if (buffer == null) return false
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            // The uid is passed as a string. This is the only frame callback that returns true.
            audioFrameListener?.onPlaybackAudioFrameBeforeMixingEx(uid.toString(), bytes, samplesPerCh, channels, samplesPerSec)
            return true
        }

        override fun onEarMonitoringAudioFrame(
            type: Int,
            samplesPerChannel: Int,
            bytesPerSample: Int,
            channels: Int,
            samplesPerSec: Int,
            buffer: ByteBuffer?,
            renderTimeMs: Long,
            avsync_type: Int,
        ): Boolean {
            // Ear-monitoring frames are ignored, like mixed frames.
            return false
        }

        override fun getRecordAudioParams() = null

        override fun getPlaybackAudioParams() = null

        override fun getMixedAudioParams() = null

        override fun getEarMonitoringAudioParams() = null

        // This is the only place that reads observingAudioFrames, and it reads the flag on every
        // call.
        override fun getObservedAudioFramePosition(): Int {
            // 8 为混音前的播放音频位置，0 为不观察
            return if (observingAudioFrames) 8 else 0
        }
    }

    fun createEngine(params: RtcEngineParams, listener: EngineEventListener): ApiResult<Unit> {
        return try {
            // The listener is assigned before the engine exists, so callbacks fired during
            // creation reach it. It also stays assigned if creation later fails.
            eventListener = listener
            // The fallback handler logs only the exception's class name, not its message.
            val diagnosisConfig = AgoraDiagnosisConfig.create { error: Exception ->
                LogForwarder.warn(TAG, "[RTC] diagnosis config unavailable exception=${error.javaClass.simpleName}")
            }
            val config = RtcEngineConfig().apply {
                mContext = TmkTranslationSDK.getContext()
                mAppId = params.appId
                // A negative parameter selects the default, so channelProfile -1 gives live
                // broadcasting and audioScenario -1 gives 10. A value of 0 is kept as given.
                mChannelProfile = params.channelProfile.takeIf { it >= 0 } ?: Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
                mAudioScenario = params.audioScenario.takeIf { it >= 0 } ?: 10
                mAreaCode = params.areaCode
                mEventHandler = eventHandler
                mLogConfig.apply {
                    // A null log path becomes an empty string, and in that case the level is 0.
                    filePath = diagnosisConfig.rtcLogFilePath.orEmpty()
                    fileSizeInKB = diagnosisConfig.logFileSizeInKb
                    // 有日志路径时输出全部级别，否则关闭
                    level = if (diagnosisConfig.rtcLogFilePath != null) 15 else 0
                }
            }
            engine = RtcEngine.create(config)
            // If RtcEngine.create returns null, the method returns Error 2003004 with a message
            // from StringFogHolder.
            val rtcEngine = engine ?: return ApiResult.Error(ErrorCodes.RTC_OPERATION_FAILED, StringFogHolder.impl.decrypt(byteArrayOf(
                73,
                -125,
                -23,
                -16,
                -87,
                41,
                -12,
                -14,
                126,
                -39,
                -23,
                -57,
                -94,
                47,
                -23,
                -7,
                59,
                -123,
                -17,
                -63,
                -78,
                60,
                -13,
                -7,
                127,
                -41,
                -28,
                -64,
                -85,
                34
            ), byteArrayOf(27, -9, -118, -75, -57, 78, -99, -100)))
            // Once the engine exists, the diagnosis config is handed to DiagnosisReporter along
            // with a log-file setter, a lambda that turns the log filter off, a parameters setter
            // and a failure callback.
            DiagnosisReporter.reportDiagnosis(
                diagnosisConfig,
                RtcLogFileSetter(rtcEngine),
                { rtcEngine.setLogFilter(Constants.LOG_FILTER_OFF) },
                RtcParametersSetter(rtcEngine),
                { operation: String, code: Int?, throwable: Throwable? ->
                    val detail = code?.let { "code=$it" }
                        ?: "exception=${throwable?.javaClass?.simpleName.orEmpty()}"
                    // A failure with a code logs "code=5" for code 5. Without a code it logs the
                    // throwable's class name, or an empty name if there is none.
                    LogForwarder.warn(TAG, "[RTC] diagnosis config failed operation=$operation $detail")
                },
            )
            ApiResult.Ok(Unit)
        } catch (error: Exception) {
            // Any exception in the steps above becomes Error 2003004. The engine field may already
            // be set if the exception came after RtcEngine.create.
            ApiResult.Error(ErrorCodes.RTC_OPERATION_FAILED, "createEngine failed: ${error.message}")
        }
    }

    override fun joinChannel(
        token: String,
        channelName: String,
        uid: Int,
        options: ChannelOptions
    ): Int {
        // Without an engine, -1 is returned instead of an SDK result code.
        val rtcEngine = engine ?: return -1
        // A track id of -1 in options falls back to the stored default. For example, options 3
        // gives 3, and options -1 with a stored 2 gives 2. When both are -1,
        // publishCustomAudioTrackId is left at its default.
        val trackId = if (options.customAudioTrackId == -1) primaryAudioTrackId else options.customAudioTrackId
        val mediaOptions = ChannelMediaOptions().apply {
            // The role is always broadcaster, whatever the options say.
            clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
            autoSubscribeAudio = options.autoSubscribeAudio
            autoSubscribeVideo = options.autoSubscribeVideo
            publishMicrophoneTrack = options.publishMicrophoneTrack
            publishCustomAudioTrack = options.publishCustomAudioTrack
            enableAudioRecordingOrPlayout = options.enableAudioRecordingOrPlayout
            if (trackId != -1) {
                publishCustomAudioTrackId = trackId
            }
        }
        // The SDK's return code is passed back to the caller unchanged.
        return rtcEngine.joinChannel(token, channelName, uid, mediaOptions)
    }

    override fun leaveChannel(connectionId: RtcConnectionId) {
        // Needs the extended engine interface; any other engine makes this a silent no-op.
        val rtcEngine = engine as? RtcEngineEx ?: return
        // The stored connection is taken out of the map. Without one, a new RtcConnection is built
        // from the id's channelId and uid.
        val connection = connections.remove(connectionId) ?: RtcConnection(connectionId.channelId, connectionId.uid)
        rtcEngine.leaveChannelEx(connection)
    }

    /**
     * 注册 AudioFrameObserver。
     *
     * 传入 null 时清除观察者。
     */
    fun setAudioFrameListener(listener: AudioFrameListener?) {
        this.audioFrameListener = listener
        observingAudioFrames = listener != null
        // Before createEngine the listener is stored but no observer is registered, so this call
        // must follow createEngine. A null listener unregisters the observer.
        engine?.registerAudioFrameObserver(if (listener != null) audioFrameObserver else null)
    }

    /**
     * 销毁指定的自定义音轨。
     */
    override fun releaseCustomAudioTrack(trackId: Int) {
        val e = engine ?: return
        // -1 stands for no track and is ignored.
        if (trackId == -1) return
        e.destroyCustomAudioTrack(trackId)
        // The stored default is cleared only when the destroyed track is that default.
        if (trackId == primaryAudioTrackId) primaryAudioTrackId = -1
    }

    /**
     * The JSON string goes to the engine as given; the call does nothing without an engine and its
     * result is ignored.
     */
    fun setEngineParameters(json: String) { engine?.setParameters(json) }
    fun setAudioScenarioPreset() { engine?.setAudioScenario(7) }

    /**
     * Sets the profile first and then the scenario, replacing any scenario chosen at creation or
     * by setAudioScenarioPreset.
     */
    fun applyAudioProfile() {
        engine?.setAudioProfile(3)
        engine?.setAudioScenario(10)
    }

    /**
     * 允许订阅白名单中的音频，其他用户音频不订阅。
     *
     * @param uids 允许订阅的远端用户 ID 集合
     */
    override fun setSubscribeAllowlist(uids: IntArray): Boolean {
        val rtcEngine = engine ?: return false

        // Returns true only when the SDK returns 0. A missing engine also gives false, so callers
        // cannot tell the two cases apart.
        return rtcEngine.setSubscribeAudioAllowlist(uids) == 0
    }

    /**
     * 推送 PCM 16-bit 音频帧到当前自定义音轨。
     */
    fun pushAudio20msFrame(frame: ByteArray, sampleRate: Int, channels: Int): ApiResult<Unit> {
        // Without an engine this returns Error 2003002 rather than 2003004.
        val e = engine
            ?: return ApiResult.Error(
                ErrorCodes.INVALID_STATE,
                StringFogHolder.impl.decrypt(byteArrayOf(
                    -77,
                    -110,
                    -123,
                    -111,
                    95,
                    -3,
                    -81,
                    49,
                    -124,
                    -58,
                    -120,
                    -69,
                    69,
                    -70,
                    -76,
                    58,
                    -128,
                    -126,
                    -97
                ), byteArrayOf(-31, -26, -26, -44, 49, -102, -58, 95)),
            )
        // The timestamp comes from the engine's monotonic clock and samples are two bytes each. A
        // 20 ms stereo frame at 48000 Hz holds 960 samples per channel, which is 960 × 2 × 2 =
        // 3840 bytes. The frame length is passed through as given.
        val rc = e.pushExternalAudioFrame(
            frame,
            e.currentMonotonicTimeInMs,
            sampleRate,
            channels,
            Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE,
            primaryAudioTrackId,
        )
        // Any nonzero SDK code becomes Error 2003004 with that code in the message.
        return if (rc == 0) ApiResult.Ok(Unit)
        else ApiResult.Error(ErrorCodes.RTC_OPERATION_FAILED, "pushExternalAudioFrame 失败: $rc")
    }

    /**
     * 推送单声道 PCM 16-bit 音频帧到指定自定义音轨。
     *
     * @param trackId  目标音轨 ID
     */
    fun pushAudio10msFrameMono(
        frame: ByteArray,
        sampleRate: Int,
        trackId: Int,
    ): ApiResult<Unit> {
        // The channel count is fixed at 1. A 10 ms frame at 16000 Hz is 160 samples, which is 320
        // bytes.
        val channels = 1
        val e = engine
            ?: return ApiResult.Error(
                ErrorCodes.INVALID_STATE,
                StringFogHolder.impl.decrypt(byteArrayOf(
                    116,
                    -44,
                    101,
                    -16,
                    74,
                    83,
                    -108,
                    31,
                    67,
                    -128,
                    104,
                    -38,
                    80,
                    20,
                    -113,
                    20,
                    71,
                    -60,
                    127
                ), byteArrayOf(38, -96, 6, -75, 36, 52, -3, 113)),
            )
        // The caller's trackId is used directly, and primaryAudioTrackId is neither read nor
        // changed.
        val rc = e.pushExternalAudioFrame(
            frame,
            e.currentMonotonicTimeInMs,
            sampleRate,
            channels,
            Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE,
            trackId,
        )
        return if (rc == 0) ApiResult.Ok(Unit)
        else ApiResult.Error(ErrorCodes.RTC_OPERATION_FAILED, "pushExternalAudioFrame 失败: $rc")
    }

    companion object {
        /**
         * Tag for the LogForwarder messages written during createEngine.
         */
        private val TAG: String = StringFogHolder.impl.decrypt(
            byteArrayOf(-64, 114, -105, 124, 36, -58, 18, -95, -64, 113, -103, 126, 49, -15, 20),
            byteArrayOf(-127, 21, -8, 14, 69, -108, 102, -62)
        )
    }
}
