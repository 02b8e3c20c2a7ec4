/*
 * One text entry to be spoken, paired with the locale it is written in.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class TextToSpeechItem(
    @SerializedName("locale") val locale: String = "",
    @SerializedName("text") val text: String = ""
)
