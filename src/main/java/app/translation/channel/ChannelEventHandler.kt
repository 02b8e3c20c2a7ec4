/*
 * Relays recognition and translation results to the ResultArena listener unchanged, together with
 * their isLast flag. Audio chunks are wrapped in a Result whose extra data is a copy of the
 * caller's map. Every call is skipped when listener is null.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.model.Result

/**
 * Forwards recognition, translation and audio data results to the listener.
 */
internal class ChannelEventHandler : ResultArena() {

    override fun handleRecognized(
        engine: AbstractChannelEngine,
        config: TmkTransChannelConfig,
        result: Result
    ) {
        listener?.onRecognized(engine, result, result.isLast)
    }

    override fun handleTranslation(
        engine: AbstractChannelEngine,
        config: TmkTransChannelConfig,
        result: Result
    ) {
        listener?.onTranslate(engine, result, result.isLast)
    }

    override fun handleAudioData(
        engine: AbstractChannelEngine,
        audioData: ByteArray,
        type: Int,
        originalData: Map<String, Any>?
    ) {
        // Copies originalData into a new mutable map, so the caller's map is never modified; a
        // null map starts empty.
        val extraData: MutableMap<String, Any> = originalData?.toMutableMap() ?: mutableMapOf()

        // For type 2, add a default entry when the caller didn't already set it.
        if (type == 2) {
            if (!extraData.containsKey(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(62, 73, 22, 3, -10, 89, -4, 95, 42, 72, 23),
                        byteArrayOf(95, 60, 114, 106, -103, 6, -114, 48),
                    )
                )
            ) {
                // Both key and value come from StringFogHolder.impl.decrypt on each call; other
                // types pass the copied map through untouched.
                extraData[
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(-118, 29, -114, -15, -125, -31, 47, -121, -98, 28, -113),
                        byteArrayOf(-21, 104, -22, -104, -20, -66, 93, -24),
                    )
                ] = StringFogHolder.impl.decrypt(
                    byteArrayOf(-10, -68, 53, 69, -115, 85),
                    byteArrayOf(-123, -56, 80, 55, -24, 58, 72, -119),
                )
            }
        }

        // The Result carries only the extra data, while the audio bytes and type go to
        // onAudioDataReceive as separate arguments.
        val result = Result.Builder()
            .setExtraData(extraData)
            .build()

        listener?.onAudioDataReceive(engine, result, audioData, type)
    }
}
