/*
 * Holds a single bubble_id string, defaulting to empty so construction needs no arguments.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class BubbleEndData constructor(
    @SerializedName("bubble_id")
    val bubble_id: String = ""
)
