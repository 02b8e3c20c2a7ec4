/*
 * Converts float audio samples to 16-bit little-endian PCM bytes.
 */
package app.queue

import kotlin.math.roundToInt

object Pcm16Encoder {
    @JvmStatic
    fun toPcm16(pcm: FloatArray): ByteArray {
        val out = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
            // Samples are scaled by 32768 and clamped, so 1.0 becomes 32767.
            val value = (pcm[i] * 32768f).roundToInt().coerceIn(-32768, 32767).toShort()
            out[i * 2] = (value.toInt() and 0xFF).toByte()
            out[i * 2 + 1] = ((value.toInt() shr 8) and 0xFF).toByte()
        }
        return out
    }
}
