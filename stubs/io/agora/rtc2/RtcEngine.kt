/*
 * Stand-in for Agora's io.agora.rtc2.RtcEngine (native RTC SDK and cloud service), with only the
 * members this SDK calls. create builds an engine that accepts every call locally: joining a channel
 * succeeds through the registered handler's onConnectionStateChanged(CONNECTING, then CONNECTED) and
 * onJoinChannelSuccess, pushed audio frames are accepted, and pulled playback audio is silence,
 * because no remote user ever sends audio to this stand-in. Callbacks arrive on the engine's own
 * callback thread, as with the real SDK.
 */
package io.agora.rtc2

import android.os.SystemClock
import io.agora.rtc2.audio.AudioTrackConfig
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

abstract class RtcEngine protected constructor(config: RtcEngineConfig) {
    protected val handler: IRtcEngineEventHandler? = config.mEventHandler
    protected val callbackThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "agora-rtc-callback").apply { isDaemon = true }
    }
    private val nextTrackId = AtomicInteger(0)
    private val customTracks = HashSet<Int>()
    @Volatile private var joinedChannel: String? = null
    @Volatile private var audioFrameObserver: IAudioFrameObserver? = null

    fun joinChannel(token: String?, channelId: String?, uid: Int, options: ChannelMediaOptions): Int {
        if (channelId.isNullOrEmpty()) return ERR_INVALID_ARGUMENT
        if (joinedChannel != null) return ERR_JOIN_CHANNEL_REJECTED
        joinedChannel = channelId
        fireJoin(handler, channelId, uid)
        return 0
    }

    fun leaveChannel(): Int {
        if (joinedChannel == null) return 0
        joinedChannel = null
        callbackThread.execute {
            handler?.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL)
        }
        return 0
    }

    protected fun fireJoin(target: IRtcEngineEventHandler?, channelId: String, uid: Int) {
        // A uid of 0 asks the service to assign one.
        val joinedUid = if (uid != 0) uid else (1 + (System.nanoTime() and 0x7ffffffe).toInt())
        val started = SystemClock.elapsedRealtime()
        callbackThread.execute {
            target?.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, Constants.CONNECTION_CHANGED_CONNECTING)
            target?.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS)
            target?.onJoinChannelSuccess(channelId, joinedUid, (SystemClock.elapsedRealtime() - started).toInt())
        }
    }

    fun registerAudioFrameObserver(observer: IAudioFrameObserver?): Int {
        audioFrameObserver = observer
        return 0
    }

    fun createCustomAudioTrack(trackType: Constants.AudioTrackType, config: AudioTrackConfig): Int {
        val id = nextTrackId.getAndIncrement()
        synchronized(customTracks) { customTracks.add(id) }
        return id
    }

    fun destroyCustomAudioTrack(trackId: Int): Int =
        if (synchronized(customTracks) { customTracks.remove(trackId) }) 0 else ERR_INVALID_ARGUMENT

    fun setParameters(parameters: String?): Int = if (parameters.isNullOrEmpty()) ERR_INVALID_ARGUMENT else 0

    fun setAudioScenario(scenario: Int): Int = 0

    fun setAudioProfile(profile: Int): Int = 0

    fun setSubscribeAudioAllowlist(uidList: IntArray?): Int = 0

    fun adjustPlaybackSignalVolume(volume: Int): Int = if (volume in 0..400) 0 else ERR_INVALID_ARGUMENT

    fun setLogFilter(filter: Int): Int = 0

    fun setExternalAudioSink(enabled: Boolean, sampleRate: Int, channels: Int): Int =
        if (sampleRate > 0 && channels > 0) 0 else ERR_INVALID_ARGUMENT

    /** Accepts metadata sent along with the pushed audio; no remote user receives it here. */
    fun sendAudioMetadata(metadata: ByteArray?): Int =
        if (metadata == null || metadata.isEmpty() || joinedChannel == null) ERR_INVALID_ARGUMENT else 0

    fun setLogFile(filePath: String?): Int = 0

    /** Accepts a frame of 16-bit PCM for a custom track; the frame must hold whole samples. */
    fun pushExternalAudioFrame(
        data: ByteArray?,
        timestamp: Long,
        sampleRate: Int,
        channels: Int,
        bytesPerSample: Constants.BytesPerSample,
        trackId: Int,
    ): Int {
        if (data == null || data.isEmpty() || sampleRate <= 0 || channels <= 0) return ERR_INVALID_ARGUMENT
        return if (data.size % (channels * bytesPerSample.value) == 0) 0 else ERR_INVALID_ARGUMENT
    }

    val currentMonotonicTimeInMs: Long
        get() = SystemClock.elapsedRealtime()

    /** Fills the requested bytes with silence: no remote audio reaches this stand-in. */
    fun pullPlaybackAudioFrame(data: ByteArray?, lengthInByte: Int): Int {
        if (data == null || lengthInByte <= 0 || lengthInByte > data.size) return ERR_INVALID_ARGUMENT
        data.fill(0, 0, lengthInByte)
        return 0
    }

    companion object {
        const val ERR_INVALID_ARGUMENT = -2
        const val ERR_JOIN_CHANNEL_REJECTED = -17
        const val ERR_INVALID_APP_ID = -101

        @JvmStatic
        fun create(config: RtcEngineConfig): RtcEngine {
            if (config.mContext == null) throw IllegalArgumentException("context is null")
            if (config.mAppId.isNullOrEmpty()) throw RuntimeException("initialization failed, error code: ${-ERR_INVALID_APP_ID}")
            return RtcEngineEx(config).also { current = it }
        }

        /** Destroys the engine the last create built; its callback thread ends. */
        @JvmStatic
        fun destroy() {
            current?.callbackThread?.shutdown()
            current = null
        }

        @Volatile private var current: RtcEngine? = null

        @JvmStatic
        fun getErrorDescription(error: Int): String = "rtc error $error"
    }
}
