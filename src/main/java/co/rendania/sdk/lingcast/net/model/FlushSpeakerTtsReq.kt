/*
 * Request body naming one channel under the JSON key channel. Equality and hashing depend on that
 * string alone, so two requests for the same channel are interchangeable.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

class FlushSpeakerTtsReq(
    @SerializedName("channel")
    private val channel: String = "",
){
    override fun toString(): String {
        return "FlushSpeakerTtsReq(channel=$channel)"
    }

    override fun hashCode(): Int {
        return channel.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FlushSpeakerTtsReq) return false
        if (this.channel != other.channel) return false
        return true
    }
}
