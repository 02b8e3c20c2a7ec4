/*
 * JSON body of a multi-channel (one-to-one) dialog creation request: speaker type, per-channel
 * voice settings, the two locales, engines and protocol version. The nested VoiceSetting.Command
 * is also the voice setting of the one-channel request.
 */
package co.rendania.sdk.lingcast.net.model

import co.rendania.translation.enums.TmkOnlineTranslateEngine
import com.google.gson.annotations.SerializedName

data class CreateDialogReq(
    @SerializedName("room_no") val roomNo: String = "",
    @SerializedName("scenario") val speakerType: String = "",
    @SerializedName("output") val output: Boolean = false,
    @SerializedName("voice_settings") val voiceSettings: List<VoiceSetting>? = null,
    @SerializedName("translation_list") val translationList: List<LocaleItem> = emptyList(),
    @SerializedName("sound") val sound: Boolean = false,
    @SerializedName("translate_engine") val translateEngine: String = Engines.Translate.DEFAULT,
    @SerializedName("recognize_engine") val audioEngine: String = "",
    @SerializedName("version") val version: String = "",
    @SerializedName("translate_mode") val translateScenario: String = "",
    @SerializedName("conversation_audio_mode") val conversationAudioMode: String? = null,
    @SerializedName("enable_sensitive_word_redaction") val contentModeration: Boolean? = null,
) {
    /** Voice of one speaker channel. */
    data class VoiceSetting(
        @SerializedName("channel") val channel: String,
        @SerializedName("voice") val voice: Command,
    ) {
        /** Gender, sound control and volume of a voice; unset values are left out of the JSON. */
        data class Command(
            @SerializedName("gender") val gender: String,
            @SerializedName("sound_ctrl") val soundCtrl: Boolean? = null,
            @SerializedName("volume") val volume: Float? = null,
        )
    }

    /** One locale of the dialog. */
    data class LocaleItem(@SerializedName("locale") val locale: String) {
        companion object {
            /** The speaker's locale first, then the target locale. */
            fun fromLocales(targetLocales: String, speakerLocale: String): List<LocaleItem> =
                listOf(LocaleItem(speakerLocale), LocaleItem(targetLocales))
        }
    }

    object Engines {
        object Translate {
            val DEFAULT: String = TmkOnlineTranslateEngine.AUTOMATIC.apiValue
        }
    }
}
