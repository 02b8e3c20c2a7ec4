/*
 * Gson model of a speech call's result: a required success flag, plus an optional code and
 * message.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class SpeechResponse(
    @SerializedName("isSuccess") val isSuccess: Boolean,
    @SerializedName("code") val code: Int = 0,
    @SerializedName("message") val message: String = ""
)
