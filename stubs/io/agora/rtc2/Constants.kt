/*
 * Stand-in for Agora's io.agora.rtc2.Constants: the constants this SDK and the stand-in engine use.
 */
package io.agora.rtc2

object Constants {
    const val CHANNEL_PROFILE_LIVE_BROADCASTING = 1
    const val CLIENT_ROLE_BROADCASTER = 1
    const val LOG_FILTER_OFF = 0

    const val CONNECTION_STATE_DISCONNECTED = 1
    const val CONNECTION_STATE_CONNECTING = 2
    const val CONNECTION_STATE_CONNECTED = 3
    const val CONNECTION_CHANGED_CONNECTING = 0
    const val CONNECTION_CHANGED_JOIN_SUCCESS = 1
    const val CONNECTION_CHANGED_LEAVE_CHANNEL = 5

    enum class AudioTrackType { AUDIO_TRACK_MIXABLE, AUDIO_TRACK_DIRECT }

    enum class BytesPerSample(val value: Int) { TWO_BYTES_PER_SAMPLE(2) }
}
