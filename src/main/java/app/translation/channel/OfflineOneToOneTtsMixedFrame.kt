/*
 * Carries one frame of mixed offline TTS audio: its id, sample bytes and sample rate, plus
 * optional details for the left and right channels.
 */
package app.translation.channel

import app.crypto2.StringFogHolder

internal data class OfflineOneToOneTtsMixedFrame(
    val frameId: Long,
    val data: ByteArray,
    val sampleRate: Int,
    val firstChannel: OfflineOneToOneTtsMixedChannelFrame?,
    val secondChannel: OfflineOneToOneTtsMixedChannelFrame?
) {
    companion object {
        @JvmField
        val tagFrame: String = StringFogHolder.impl.decrypt(
            byteArrayOf(-102, -50, 109, -83),
            byteArrayOf(-10, -85, 11, -39, 12, 53, -61, 13)
        )

        @JvmField
        val tagData: String = StringFogHolder.impl.decrypt(
            byteArrayOf(68, 74, 65, 106, -109),
            byteArrayOf(54, 35, 38, 2, -25, 22, 64, -121)
        )
    }
}
