/*
 * The server's answer to a room dialog creation: room number, RTC/RTM credentials, the locales to
 * subscribe to and, for a one-to-one dialog, one entry per speaker. A channel joins the room with it.
 */
package co.rendania.translation.model

import co.rendania.translation.enums.TmkDialogConversationAudioMode

data class TmkTranslationRoomDialogResponse(
    val roomNo: String,
    val connectUid: String,
    val connectToken: String,
    val token: String,
    val tokenExpiresIn: Int,
    val rtcAppId: String,
    val speakerIdentityNo: String,
    val translationList: List<TranslationItem>,
    val apiKind: ApiKind,
    val speakers: List<SpeakerInfo> = emptyList(),
    val conversationAudioMode: TmkDialogConversationAudioMode? = null,
    val region: String = "",
) {
    /** Which request created the dialog. */
    enum class ApiKind {
        DIALOG,
        MONO_DIALOG,
    }

    data class TranslationItem(
        val locale: String,
        val subscribeUid: String,
    )

    data class SpeakerInfo(
        val channel: String,
        val locale: String,
        val connectUid: String,
        val connectToken: String,
        val subscribeUid: String,
        val speakerIdentityNo: String,
    )
}
