package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * Text entry of a bubble.
 *
 * @property bubble_id Bubble ID.
 * @property text Text content.
 */
data class MessageTextData(
    @SerializedName("bubble_id") val bubble_id: String,
    @SerializedName("text") var text: String
)
