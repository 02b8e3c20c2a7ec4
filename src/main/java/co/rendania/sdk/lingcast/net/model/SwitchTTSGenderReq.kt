/*
 * Gson request body that sets the speech voice gender for one TTS channel. Both channel and gender
 * are sent as the string values of their options, and they fall back to the defaults.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import co.rendania.sdk.common.models.SpeakerChannel as TtsChannel
import co.rendania.sdk.common.models.SpeakerGender as TtsGender

data class SwitchTTSGenderReq(
    @SerializedName("channel") val channel: String = TtsChannel.Default.value,
    @SerializedName("gender") val gender: String = TtsGender.Default.value
) {
    companion object
}
