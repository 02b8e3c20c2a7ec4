/*
 * Sends a room dialog response through the session's dialog client, with the channel's locales,
 * returning false when there is none.
 */
package app.translation.channel

import co.rendania.translation.model.TmkTranslationRoomDialogResponse

internal suspend fun sendRoomDialog(
    session: TranslationChannelEngine,
    response: TmkTranslationRoomDialogResponse
): Boolean {
    val client = session.dialogClient ?: return false
    // As on the create path, the route subscribes to the translation into the channel's target.
    client.recognizeLocale = session.config.sourceLang
    client.translateLocale = session.config.targetLang
    return client.sendDialog(response)
}
