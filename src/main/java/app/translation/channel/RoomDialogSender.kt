/*
 * Sends a room dialog response through the session's audio input, returning false when there is
 * none.
 */
package app.translation.channel

import co.rendania.translation.model.TmkTranslationRoomDialogResponse

internal suspend fun sendRoomDialog(
    session: TranslationChannelEngine2,
    response: TmkTranslationRoomDialogResponse
): Boolean {
    val engine = session.audioInput ?: return false
    return engine.sendDialog(response)
}
