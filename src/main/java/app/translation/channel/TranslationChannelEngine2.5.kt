/*
 * Adapts a translation channel engine. An inner result listener passes each received audio frame's
 * bytes and index to the engine's callback. Companion helpers turn a speech message into display
 * text and into a keyed map. Keys and fallback strings are decrypted at runtime through the shared
 * string holder rather than stored as literals.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import result.ResultListener
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class TranslationChannelEngine2 : AbstractChannelEngine() {

    /**
     * Atomic flag that is false at construction, so reads and compare-and-set calls from different
     * threads see one value.
     */
    @JvmField
    val released = AtomicBoolean(false)

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var config: TmkTransChannelConfig

    // Forwards incoming audio frames to the engine callback; the other callbacks are ignored.
    @JvmField
    val listener2 = object : ResultListener {

        override fun onAudioFrame(
                text: String?,
                start: Int,
                end: Int,
                lang: Int,
                index: Int,
                status: Int,
                extra: ByteArray,
                timeStampMs: Long
        ) {
            val engine = this@TranslationChannelEngine2
            // Only the payload bytes and the index are passed on. The text, positions, language,
            // status and timestamp are dropped, and with no callback set the frame is discarded.
            engine.callback?.onAudio(engine, extra, index, null)
        }

        override fun onDataBytes(id: String?, bytes: ByteArray, index: Int, status: Int, flags: Int) {
        }

        override fun onDataBuffer(id: String?, index: Int, status: Int, buffer: ByteBuffer?) {
        }
    }

    companion object {
        /**
         * Decrypted once, when the companion object is initialised.
         */
        @JvmField
        val TAG: String =
                StringFogHolder.instance.decrypt(
            byteArrayOf(
                0x6E,0xFA.toByte(),0x85.toByte(),0x87.toByte(),0x53,0x7A,0x38,0xB9.toByte(),0x69
            ),
            byteArrayOf(
                0x0D,0x95.toByte(),0xE8.toByte(),0xF7.toByte(),0x3F,0x1F,0x4C,0xDC.toByte()
            )
        )

        // Empty callback.
        @JvmStatic
        fun noop() {
        }

        // Empty result callback; code and message are ignored.
        @JvmStatic
        fun checkMessage(code: Int, msg: String) {
        }

        @JvmStatic
        fun resolveDisplayText(message: SpeechMessage): String {
            // Falls back in order from g() to c() to a decrypted default. Null counts as empty and
            // whitespace-only counts as blank, so g() returning "  " with c() returning "hi"
            // yields "hi".
            return message.g()
                    .orEmpty()
                    .ifBlank { message.c().orEmpty() }
                    .ifBlank { StringFogHolder.instance.decrypt(
                        byteArrayOf(0x08),
                        byteArrayOf(0x38, 0x1D, 0x97.toByte(), 0x97.toByte(), 0x9E.toByte(), 0x89.toByte(), 0xB4.toByte(), 0xF6.toByte())
                    ) }
        }

        @JvmStatic
        fun buildMessageMap(message: SpeechMessage, text: String): MutableMap<String, Any?> {
            val fog = StringFogHolder.instance
            // Always holds three entries: b() with null replaced by an empty string, the caller's
            // text, and l() stored unchanged.
            val map = mutableMapOf<String, Any?>(
                fog.decrypt(
                    byteArrayOf(0xC5.toByte(), 0x7C, 0x9B.toByte(), 0x49, 0x58, 0xC0.toByte(), 0x07),
                    byteArrayOf(0xA6.toByte(), 0x14, 0xFA.toByte(), 0x27, 0x36, 0xA5.toByte(), 0x6B, 0xD2.toByte())
                ) to (message.b() ?: ""),
                fog.decrypt(
                    byteArrayOf(0xC1.toByte(), 0x4E, 0x44, 0x19, 0x2E, 0x2F, 0x1E, 0x4F, 0xC7.toByte()),
                    byteArrayOf(0xA3.toByte(), 0x3B, 0x26, 0x7B, 0x42, 0x4A, 0x41, 0x26)
                ) to text,
                fog.decrypt(
                    byteArrayOf(0xB2.toByte(), 0x60, 0xD8.toByte(), 0xC3.toByte(), 0xAF.toByte(), 0xDC.toByte()),
                    byteArrayOf(0xDB.toByte(), 0x13, 0x87.toByte(), 0xA6.toByte(), 0xC1.toByte(), 0xB8.toByte(), 0x05, 0x48)
                ) to message.l()
            )
            // The optional entry is only added when the message carries a non-blank value.
            val optional = message.c() ?: ""
            if (optional.isNotBlank()) {
                // This is the only conditional key, so callers must handle the case where it is
                // absent.
                map[fog.decrypt(
                    byteArrayOf(0x90.toByte(), 0x99.toByte(), 0xF2.toByte(), 0x5E, 0xF4.toByte(), 0x48, 0x1C, 0xF0.toByte()),
                    byteArrayOf(0xF3.toByte(), 0xF1.toByte(), 0x87.toByte(), 0x30, 0x9F.toByte(), 0x17, 0x75, 0x94.toByte())
                )] = optional
                return map
            }
            return map
        }
    }
}
