/*
 * Stand-in for Agora's io.agora.rtc2.IRtcEngineEventHandler: the engine callbacks this SDK
 * overrides, each a no-op unless overridden, and the stats types they carry.
 */
package io.agora.rtc2

abstract class IRtcEngineEventHandler {
    open fun onError(err: Int) {}
    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}
    open fun onUserOffline(uid: Int, reason: Int) {}
    open fun onUserJoined(uid: Int, elapsed: Int) {}
    open fun onConnectionStateChanged(state: Int, reason: Int) {}
    open fun onStreamMessageError(uid: Int, streamId: Int, error: Int, missed: Int, cached: Int) {}
    open fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {}
    open fun onLocalAudioStats(stats: LocalAudioStats?) {}
    open fun onRemoteAudioStats(stats: RemoteAudioStats?) {}
    open fun onAudioMetadataReceived(uid: Int, data: ByteArray?) {}
    open fun onRtcStats(stats: RtcStats) {}
    open fun onAudioVolumeIndication(speakers: Array<out AudioVolumeInfo>?, totalVolume: Int) {}

    /**
     * Agora's stats classes carry more fields, such as numChannels here or txBytes in RtcStats;
     * this stub keeps only the fields it declares.
     */
    class LocalAudioStats {
        @JvmField var sentSampleRate: Int = 0
        @JvmField var sentBitrate: Int = 0
        @JvmField var txPacketLossRate: Int = 0
    }

    class RemoteAudioStats {
        @JvmField var uid: Int = 0
        @JvmField var receivedSampleRate: Int = 0
        @JvmField var receivedBitrate: Int = 0
        @JvmField var audioLossRate: Int = 0
    }

    class RtcStats {
        @JvmField var txPacketLossRate: Int = 0
        @JvmField var rxPacketLossRate: Int = 0
    }

    class AudioVolumeInfo {
        @JvmField var uid: Int = 0
        @JvmField var volume: Int = 0
    }
}
