/*
 * Stand-in for Agora's io.agora.rtc2.ChannelMediaOptions: the media options of a channel join.
 */
package io.agora.rtc2

class ChannelMediaOptions {
    @JvmField var clientRoleType: Int? = null
    @JvmField var autoSubscribeAudio: Boolean? = null
    @JvmField var autoSubscribeVideo: Boolean? = null
    @JvmField var publishMicrophoneTrack: Boolean? = null
    @JvmField var publishCustomAudioTrack: Boolean? = null
    @JvmField var enableAudioRecordingOrPlayout: Boolean? = null
    @JvmField var publishCustomAudioTrackId: Int? = null
}
