/*
 * Callbacks for raw RTC audio frames: recorded frames arrive as a ByteBuffer, and playback frames
 * arrive as byte arrays with their sample layout, either after mixing or per uid before mixing.
 */
package app.result

import java.nio.ByteBuffer

/**
 * Raw audio frames observed on the RTC engine.
 */
interface AudioFrameListener {
    fun onRecordAudioFrame(channelId: String?, type: Int, channels: Int, buffer: ByteBuffer?)
    fun onPlaybackAudioFrame(channelId: String?, type: Int, samplesPerCh: Int, bytesPerSample: Int, channels: Int, samplesPerSec: Int, data: ByteArray, renderTimeMs: Long)
    fun onPlaybackAudioFrameBeforeMixingEx(uid: String, data: ByteArray, samplesPerCh: Int, channels: Int, samplesPerSec: Int)
}
