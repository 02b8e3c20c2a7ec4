/*
 * Builds a PCM file name from an action, sample rate, channel count and optional request id,
 * substituting defaults for non-positive audio parameters.
 */
package app.logging

import app.crypto2.StringFogHolder

object PcmFileNames {
    @JvmStatic
    fun buildPcmFileName(action: String, sampleRate: Int, channelCount: Int, requestId: String?): String {
        // For example, sampleRate 0 and channelCount -1 become 16000 and 1.
        val safeSampleRate = if (sampleRate > 0) sampleRate else 16000
        val safeChannelCount = if (channelCount > 0) channelCount else 1
        // Without a non-blank request id, the prefix is one of two decrypted constants chosen by
        // comparing action; with an id, the channel field is always 1.
        return if (requestId.isNullOrBlank()) {
            val prefix = if (action == StringFogHolder.impl.decrypt(
                    byteArrayOf(-19, -93, 67, -52, -12, 34),
                    byteArrayOf(-126, -42, 55, -68, -127, 86, 110, 70)
                )
            ) {
                StringFogHolder.impl.decrypt(
                    byteArrayOf(62, 16, -15, -126, 94, -108, -112, -59, 37, 22, -38, -109, 94, -124, -90, -34),
                    byteArrayOf(81, 101, -123, -14, 43, -32, -49, -79)
                )
            } else {
                StringFogHolder.impl.decrypt(
                    byteArrayOf(119, -117, -95, 20, 38, 3, 33, -33, 122, -116, -66),
                    byteArrayOf(30, -27, -47, 97, 82, 92, 64, -86)
                )
            }
            "${prefix}_${safeSampleRate}_${safeChannelCount}.pcm"
        } else {
            "${requestId}_${action}_${safeSampleRate}_1.pcm"
        }
    }
}
