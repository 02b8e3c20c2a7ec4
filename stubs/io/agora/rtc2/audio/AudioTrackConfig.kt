/*
 * Stand-in for Agora's io.agora.rtc2.audio.AudioTrackConfig: options of a custom audio track.
 */
package io.agora.rtc2.audio

class AudioTrackConfig {
    @JvmField var enableLocalPlayback: Boolean = true
    @JvmField var enableAudioProcessing: Boolean = false
}
