/*
 * Gson request body with a required locale; cloud recording defaults to false and the translation
 * threshold to 20 unless overridden.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class AddSpeakerReq constructor(
    @SerializedName("locale")
    val locale: String,
    @SerializedName("cloud_recording_enabled")
    var cloud_recording_enabled: Boolean = false,
    @SerializedName("translation_threshold")
    var translation_threshold: Int = 20,
)
