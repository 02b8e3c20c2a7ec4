/*
 * Stand-in for Agora's io.agora.rtc2.IAudioFrameObserver, the raw audio frame callbacks. The
 * stand-in engine has no remote or recorded audio, so it calls none of them.
 */
package io.agora.rtc2

import io.agora.rtc2.audio.AudioParams
import java.nio.ByteBuffer

interface IAudioFrameObserver {
    fun onRecordAudioFrame(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsync_type: Int): Boolean

    fun onPlaybackAudioFrame(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsync_type: Int): Boolean

    fun onMixedAudioFrame(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsync_type: Int): Boolean

    fun onEarMonitoringAudioFrame(type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int,
        samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsync_type: Int): Boolean

    fun onPlaybackAudioFrameBeforeMixing(channelId: String?, uid: Int, type: Int, samplesPerChannel: Int,
        bytesPerSample: Int, channels: Int, samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long,
        avsync_type: Int, rtpTimestamp: Int, presentationMs: Long): Boolean

    fun getObservedAudioFramePosition(): Int
    fun getRecordAudioParams(): AudioParams?
    fun getPlaybackAudioParams(): AudioParams?
    fun getMixedAudioParams(): AudioParams?
    fun getEarMonitoringAudioParams(): AudioParams?
}
