/*
 * Creates a translation-room dialog by choosing one of two repository calls based on the
 * configured scenario. A one-to-one scenario sends a CreateDialogReq with the config's
 * conversation audio mode and labels the reply DIALOG. Every other scenario sends a one-channel
 * request and labels the reply MONO_DIALOG with STANDARD audio mode.
 */
package app.dialog

import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkDialogConversationAudioMode
import co.rendania.translation.model.TmkTranslationRoomDialogResponse

internal class TranslationRoomDialog(
    private val repository: DialogRepository,
) {

    /**
     * This suspends until the repository call returns, and any exception from that call reaches
     * the caller.
     */
    suspend fun createDialog(config: TmkTranslationRoomConfig): TmkTranslationRoomDialogResponse {
        return if (config.scenario == Scenario.ONE_TO_ONE) {
            val dialogConversationAudioMode = if (config.scenario == Scenario.ONE_TO_ONE) {
                config.dialogConversationAudioMode
            } else {
                TmkDialogConversationAudioMode.STANDARD
            }
            val res = repository.createDialog(config.toCreateDialogReq(dialogConversationAudioMode))
            // The audio mode sent in the request is passed on, so the response reports the mode
            // that was asked for.
            res.toDialogResponse(TmkTranslationRoomDialogResponse.ApiKind.DIALOG, dialogConversationAudioMode)
        } else {
            val res = repository.createDialogOneChannel(config.toCreateDialogOneChannelReq())
            res.toDialogResponse(
                TmkTranslationRoomDialogResponse.ApiKind.MONO_DIALOG,
                TmkDialogConversationAudioMode.STANDARD,
            )
        }
    }

}
