/*
 * Describes the JSON body of a one-channel dialog creation request, which Gson fills field by
 * field under the keys named in each SerializedName annotation.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import app.crypto2.StringFogHolder

/**
 * Most fields are private, so they are set only through the constructor, and only the two locale
 * values can be read back. The voice setting and redaction flag default to null, which Gson omits
 * from the JSON unless null serialization is enabled. The message_tunnel default comes from a
 * decrypt call that runs on each construction that leaves it out.
 */
data class CreateDialogOneChannelReq(
    @SerializedName(value = "room_no") private val room_no: String = "",
    @SerializedName(value = "scenario") private val scenario: String = "",
    @SerializedName(value = "vad_enabled") private val vad_enabled: Boolean = false,
    @SerializedName(value = "voice_setting") private val voice_setting: CreateDialogReq.VoiceSetting.Command? = null,
    @SerializedName(value = "custom_vocabulary_enabled") private val custom_vocabulary_enabled: Boolean = false,
    @SerializedName(value = "translate_engine") private val translate_engine: String = CreateDialogReq.Engines.Translate.DEFAULT,
    @SerializedName(value = "cloud_recording_enabled") private val cloud_recording_enabled: Boolean = false,
    @SerializedName(value = "recognize_engine") private val recognize_engine: String = "",
    @SerializedName(value = "message_tunnel") private val message_tunnel: String = StringFogHolder.instance.decrypt(byteArrayOf(-10, -47, 121), byteArrayOf(-124, -91, 20, -64, -83, -124, 71, 50)),
    @SerializedName(value = "translate_locale") val translate_locale: String = "",
    @SerializedName(value = "recognize_locale") val recognize_locale: String = "",
    @SerializedName(value = "translate_mode") private val translate_mode: String = "",
    @SerializedName(value = "enable_sensitive_word_redaction") private val enable_sensitive_word_redaction: Boolean? = null
)
