package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * Room scenario update request.
 */
data class RoomScenarioReq(
    @SerializedName("scenario") val scenario: String = ""
)
