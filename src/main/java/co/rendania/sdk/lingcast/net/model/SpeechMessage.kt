/*
 * Models one chunk of a speech result: recognized text with its locale, channel, state and end
 * flag, plus translations keyed by string, each wrapping a text. Several fields are var, so they
 * can be changed after parsing.
 */
package co.rendania.sdk.lingcast.net.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import app.crypto2.StringFogHolder

@Keep
internal data class SpeechMessage(
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("bubble_id")
    var bubbleId: String = StringFogHolder.stringFog.decrypt(
        byteArrayOf(7, -60),
        byteArrayOf(42, -11, -98, 122, -31, -42, 116, 4)
    ),
    @SerializedName("chunk_id")
    var chunkId: String = "",
    @SerializedName("state")
    val state: String,
    @SerializedName("locale")
    val locale: String,
    @SerializedName("text")
    var text: String,
    @SerializedName("channel")
    var channel: String,
    @SerializedName("is_end")
    var isEnd: Boolean,
    @SerializedName("translations")
    val translations: Map<String, Translation>,
    @SerializedName("trace_id")
    var traceId: String? = null,
    @SerializedName("offset")
    var offset: Long? = null,
    @SerializedName("duration")
    var duration: Long? = null,
) {

    /**
     * Logs the bubble, channel, state, locale, end flag, text, chunk and the translations map;
     * session_id, trace_id, offset and duration are left out.
     */
    override fun toString(): String {
        return "bubble_id:$bubbleId $channel $state $locale is_end=$isEnd $text  chunk_id=${chunkId} translations=${
            translations
        }"
    }

    @Keep
    data class Translation(
        @SerializedName("text")
        var text: String
    )
}
