/*
 * Builds the request body for patching a room's TTS settings: a list of per-channel updates, each
 * serialized by Gson under its snake-case key.
 */
package co.rendania.sdk.lingcast.net.model

import androidx.annotation.Keep
import co.rendania.sdk.common.models.TmkSpeaker
import com.google.gson.annotations.SerializedName

@Keep
data class RoomTtsPatchReq(
    @SerializedName("updates")
    val updates: List<Update> = emptyList()
) {

    data class Update(
        @SerializedName("channel")
        private val channel: String,
        @SerializedName("gender")
        private val gender: String? = null,        // 可选
        @SerializedName("flush")
        private val flush: Boolean? = null,        // 可选
        @SerializedName("speed")
        private val speed: Float? = null,          // 可选
        @SerializedName("volume")
        private val volume: Float? = null          // 可选
    )

    companion object {
        fun fromSpeakers(speakers: List<TmkSpeaker>): RoomTtsPatchReq {
            return RoomTtsPatchReq(
                speakers.map {
                    // Only channel and gender are copied from each speaker; flush, speed and
                    // volume stay null, which Gson's default settings leave out of the JSON.
                    Update(it.channel.value, it.gender.value)
                }
            )
        }
    }
}
