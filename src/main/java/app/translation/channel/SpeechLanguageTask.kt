/*
 * Requests speech languages through the channel state holder. On success it writes the first
 * non-blank language of each list back into the session config and calls onSuccess; otherwise it
 * passes a code and message to onError.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import co.rendania.translation.enums.Scenario

internal class SpeechLanguageTask(
    private val session: TranslationChannelEngine,
    private val sourceLangs: List<String>,
    private val targetLangs: List<String>,
    private val onSuccess: () -> Unit,
    private val onError: (Int, String) -> Unit,
) {
    suspend fun execute() {
        // For ONE_TO_ONE the lists are sent as given; in every other scenario the source and
        // target lists are swapped in the request.
        val requestSourceLangs = if (session.config.scenario == Scenario.ONE_TO_ONE) sourceLangs else targetLangs
        val requestLangs = if (session.config.scenario == Scenario.ONE_TO_ONE) targetLangs else sourceLangs
        val response = session.channelStateHolder?.requestSpeechLanguages(requestSourceLangs, requestLangs)
        if (response?.isSuccess == true) {
            // The assignment is crossed: the first non-blank target becomes config.sourceLang and
            // the first non-blank source becomes config.targetLang, both trimmed, and an all-blank
            // list leaves its field unchanged.
            targetLangs.firstOrNull { it.isNotBlank() }?.let { session.config.sourceLang = it.trim() }
            sourceLangs.firstOrNull { it.isNotBlank() }?.let { session.config.targetLang = it.trim() }
            onSuccess()
            return
        }
        // A null holder or response falls back to code 2003002 and a fixed decrypted message.
        onError(
            response?.code ?: 2003002,
            response?.message ?: StringFogHolder.fog.decrypt(
                byteArrayOf(
                    -20, -60, 119, -3, -17, -48, 15, -17, -128, -60, 106, -70, -62, -34, 8, -69,
                    -55, -61, 112, -18, -59, -48, 16, -14, -38, -56, 125,
                ),
                byteArrayOf(-96, -83, 25, -102, -84, -79, 124, -101),
            ),
        )
    }
}
