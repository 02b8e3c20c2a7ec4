/*
 * Gson request body that sets the speech volume for one TTS channel, sent as an integer that
 * defaults to 50.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import co.rendania.sdk.common.models.SpeakerChannel as TtsChannel

data class SwitchTTSVolumeReq(
    @SerializedName("channel") val channel: String = TtsChannel.Default.value,
    @SerializedName("volume") val volume: Int = 50
) {
    companion object
}
