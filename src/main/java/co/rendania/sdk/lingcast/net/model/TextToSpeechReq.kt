/*
 * Gson request body that holds the list of locale-tagged texts to synthesize.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class TextToSpeechReq(
    @SerializedName("text_list") val text_list: List<TextToSpeechItem> = emptyList()
)
