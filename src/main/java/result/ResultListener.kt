package result

import java.nio.ByteBuffer

/**
 * Receives TTS audio frames played back by the dialog client in callback mode.
 */
interface ResultListener {
    fun onAudioFrame(text: String?, start: Int, end: Int, lang: Int, index: Int, status: Int, extra: ByteArray, timeStampMs: Long)
    fun onDataBytes(id: String?, bytes: ByteArray, index: Int, status: Int, flags: Int)
    fun onDataBuffer(id: String?, index: Int, status: Int, buffer: ByteBuffer?)
}
