package app.result

import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine

/**
 * The RTC engine wrapper as TtsChannelManager drives it: the engine, its primary custom track,
 * joins with a ChannelOptions, the subscribe allowlist and the extra connections it joined.
 */
interface EngineApi {
    val engine: RtcEngine?
    var primaryAudioTrackId: Int
    var initialized: Boolean
    val eventHandler: IRtcEngineEventHandler
    val connections: MutableMap<RtcConnectionId, RtcConnection>

    fun joinChannel(token: String, channel: String, uid: Int, options: ChannelOptions): Int
    fun leaveChannel(connectionId: RtcConnectionId)
    fun releaseCustomAudioTrack(trackId: Int)
    fun setSubscribeAllowlist(allowUids: IntArray): Boolean
}
