package app.result

/**
 * Media options of one RTC join; a customAudioTrackId of -1 means no track of its own.
 */
data class ChannelOptions(
    val publishCustomAudioTrack: Boolean,
    val publishMicrophoneTrack: Boolean,
    val autoSubscribeAudio: Boolean,
    val autoSubscribeVideo: Boolean,
    val enableAudioRecordingOrPlayout: Boolean,
    val customAudioTrackId: Int = -1,
)
