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
    val engine = session.dialogClient ?: return false
    // As on the create path, the route subscribes to the translation into the channel's target.
    engine.recognizeLocale = session.config.sourceLang
    engine.translateLocale = session.config.targetLang
    return engine.sendDialog(response)
}
