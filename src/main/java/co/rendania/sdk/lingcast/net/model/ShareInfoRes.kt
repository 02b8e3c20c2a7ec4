/*
 * Gson fills the join URL and room number by reflection, so the private fields need no getters.
 */
package co.rendania.sdk.lingcast.net.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class ShareInfoRes(
    @SerializedName("join_url")
    private val join_url: String,
    @SerializedName("room_no")
    private val room_no: String
)
