/*
 * Builds a CreateDialogReq from the session config and the given voice settings, records its
 * locales on the channel's dialog client, then hands the request to that client as a
 * CreateDialogRequest. Returns null without sending anything when the session has no dialog
 * client; otherwise returns whatever the client's request yields.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import app.payload.CreateDialogRequest
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq.LocaleItem
import co.rendania.sdk.lingcast.net.model.CreateDialogReq.VoiceSetting
import co.rendania.sdk.lingcast.net.model.CreateDialogRes

internal class CreateOneToOneDialogCall(
    private val session: TranslationChannelEngine,
    private val voiceSettings: List<VoiceSetting>?,
) {
    suspend fun execute(): CreateDialogRes? {
        // dialog client must exist
        val client = session.dialogClient ?: return null
        val rtmToken = ""
        val roomNo = ""
        val appId = StringFogHolder.impl.decrypt(
            byteArrayOf(
                110, 81, 107, 6, 26, -127, 65, 52, 127, 124, 121, 24, 12, -120, 67, 40, 69, 87,
                101, 55, 26, -99, 69, 37, 121, 75
            ),
            byteArrayOf(26, 35, 10, 104, 105, -19, 32, 64)
        )
        val max = true
        val targetLang = session.config.targetLang
        val mainLang = session.config.sourceLang
        val locales = LocaleItem.fromLocales(targetLang, mainLang)
        val sceneType = false
        val onlineTranslateEngine = session.config.onlineTranslateEngine.apiValue
        val onlineRecognizeEngine = session.config.onlineRecognizeEngine.apiValue
        val req = CreateDialogReq(
            rtmToken,
            appId,
            max,
            voiceSettings,
            locales,
            sceneType,
            onlineTranslateEngine,
            audioEngine = onlineRecognizeEngine
        )
        val translationList = req.translationList
        // The client's first and second locales are overwritten only when the request carries
        // exactly two locales; any other count leaves their earlier values in place.
        if (translationList.size == 2) {
            client.firstLocale = translationList[0].locale
            client.secondLocale = translationList[1].locale
        }
        // The locales are stored before this call, so they are already set on the client when the
        // coroutine runs.
        return client.request(roomNo, CreateDialogRequest(client, req))
    }
}
