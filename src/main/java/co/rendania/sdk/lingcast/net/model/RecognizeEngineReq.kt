package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * Recognize/translate engine config request.
 *
 * @property recognize_engine Recognition engine name.
 * @property translate_engine Translation engine name.
 */
data class RecognizeEngineReq(
    @SerializedName("recognize_engine") val recognize_engine: String = "",
    @SerializedName("translate_engine") val translate_engine: String = ""
)
