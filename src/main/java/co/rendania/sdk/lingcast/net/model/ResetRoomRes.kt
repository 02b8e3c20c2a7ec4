package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * Reset room response entity.
 */
data class ResetRoomRes(
    @SerializedName("room_no") val room_no: String
)
