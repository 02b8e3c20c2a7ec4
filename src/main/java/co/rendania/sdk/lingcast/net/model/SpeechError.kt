/*
 * Carries a speech error's code and message.
 */
package co.rendania.sdk.lingcast.net.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class SpeechError(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String,
) {
    override fun toString(): String {
        // Formats as the bracketed code followed by the message, e.g. code 401 gives [401]denied.
        return "[$code]$message"
    }
}
