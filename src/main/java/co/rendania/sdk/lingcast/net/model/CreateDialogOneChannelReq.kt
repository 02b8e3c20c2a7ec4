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
    @SerializedName(value = "room_no") private val roomNo: String = "",
    @SerializedName(value = "scenario") private val scenario: String = "",
    @SerializedName(value = "vad_enabled") private val vadEnabled: Boolean = false,
    @SerializedName(value = "voice_setting") private val voiceSetting: CreateDialogReq.VoiceSetting.Command? = null,
    @SerializedName(value = "custom_vocabulary_enabled") private val customVocabularyEnabled: Boolean = false,
    @SerializedName(value = "translate_engine") private val translateEngine: String = CreateDialogReq.Engines.Translate.DEFAULT,
    @SerializedName(value = "cloud_recording_enabled") private val cloudRecordingEnabled: Boolean = false,
    @SerializedName(value = "recognize_engine") private val recognizeEngine: String = "",
    @SerializedName(value = "message_tunnel") private val messageTunnel: String = StringFogHolder.instance.decrypt(byteArrayOf(-10, -47, 121), byteArrayOf(-124, -91, 20, -64, -83, -124, 71, 50)),
    @SerializedName(value = "translate_locale") val translateLocale: String = "",
    @SerializedName(value = "recognize_locale") val recognizeLocale: String = "",
    @SerializedName(value = "translate_mode") private val translateMode: String = "",
    @SerializedName(value = "enable_sensitive_word_redaction") private val enableSensitiveWordRedaction: Boolean? = null
)
