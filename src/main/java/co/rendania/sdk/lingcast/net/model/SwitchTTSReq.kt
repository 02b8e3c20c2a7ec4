/*
 * Gson request body that turns speech output on or off for one TTS channel; it defaults to on for
 * the default channel.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import co.rendania.sdk.common.models.SpeakerChannel as TtsChannel

data class SwitchTTSReq(
    @SerializedName("channel") val channel: String = TtsChannel.Default.value,
    @SerializedName("tts_on") val tts_on: Boolean = true
) {
    companion object
}
