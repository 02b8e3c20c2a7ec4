/*
 * Gson request body that sets the speech playback speed for one TTS channel, sent as a float that
 * defaults to 1.0.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import co.rendania.sdk.common.models.SpeakerChannel as TtsChannel

data class SwitchTTSSpeedReq(
    @SerializedName("channel") val channel: String = TtsChannel.Default.value,
    @SerializedName("speed") val speed: Float = 1.0f
) {
    companion object
}
