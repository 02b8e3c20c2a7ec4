/*
 * Stand-in for Agora's io.agora.rtc2.audio.AudioParams: the audio format an IAudioFrameObserver asks
 * for; a null answer keeps the engine's format.
 */
package io.agora.rtc2.audio

class AudioParams(
    @JvmField var sampleRate: Int,
    @JvmField var channel: Int,
    @JvmField var mode: Int,
    @JvmField var samplesPerCall: Int,
)
