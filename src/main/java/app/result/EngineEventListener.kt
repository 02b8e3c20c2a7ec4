package app.result

/**
 * RTC engine events as the engine wrapper hands them on.
 */
interface EngineEventListener {
    fun onError(code: Int, message: String?)
    fun onJoinChannelSuccess(uid: Int, channel: String?)
    fun onUserOffline(uid: Int, reason: Int)
    fun onUserJoined(uid: Int)
    fun onConnectionStateChanged(state: Int, reason: Int)
    fun onStreamMessageError(uid: Int, streamId: Int, code: Int, missed: Int, cached: Int)
    fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int)
    fun onLocalAudioStats(stats: LocalAudioMetrics)
    fun onRemoteAudioStats(stats: RemoteAudioMetrics)
    fun onAudioMetadataReceived(data: ByteArray?)
    fun onRtcStats(stats: PacketLossMetrics)
    fun onAudioVolumeIndication(speakers: List<SpeakerVolumeInfo>, totalVolume: Int)
}

/** Local audio send statistics. */
data class LocalAudioMetrics(val sampleRate: Int, val bitrateBps: Int, val txPacketLossRate: Int)

/** Audio receive statistics of one remote uid. */
data class RemoteAudioMetrics(val uid: Int, val sampleRate: Int, val bitrateBps: Int, val audioLossRate: Int)

/** Packet loss of the whole call. */
data class PacketLossMetrics(val txPacketLossRate: Int, val rxPacketLossRate: Int)

/** Volume of one speaker. */
data class SpeakerVolumeInfo(val uid: Int, val volume: Int)
