/*
 * Asks the dialog client to change the room's source and target languages. On success it stores
 * the first non-blank entry of each list, trimmed, in session.config and calls onReady; otherwise
 * it calls onError.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import co.rendania.translation.TmkTranslationException.ErrorCodes

internal class RoomLocaleUpdateTask(
    private val session: TranslationChannelEngine,
    private val sourceLanguages: List<String>,
    private val targetLanguages: List<String>,
    private val onReady: () -> Unit,
    private val onError: (code: Int, message: String) -> Unit,
) {

    suspend fun run() {
        val response = session.dialogClient?.updateRoomLocale(sourceLanguages, targetLanguages)
        if (response?.isSuccess == true) {
            // Blank entries are skipped, so ["  ", " de "] stores "de"; an empty or all-blank list
            // leaves the config value as it was.
            sourceLanguages.firstNotNullOfOrNull { language -> language.ifBlank { null } }
                ?.let { session.config.sourceLang = it.trim() }
            targetLanguages.firstNotNullOfOrNull { language -> language.ifBlank { null } }
                ?.let { session.config.targetLang = it.trim() }
            onReady()
        } else {
            // With no dialog client there is no response, so the code falls back to INVALID_STATE
            // and the message to a decrypted constant.
            onError(
                response?.code ?: ErrorCodes.INVALID_STATE,
                response?.message ?: StringFogHolder.impl.decrypt(
                    byteArrayOf(-56, 56, 127, -111, 55, -41, -51, 38, -92, 56, 98, -42, 26, -39, -54, 114, -19, 63, 120, -126, 29, -41, -46, 59, -2, 52, 117),
                    byteArrayOf(-124, 81, 17, -10, 116, -74, -66, 82),
                ),
            )
        }
    }
}
