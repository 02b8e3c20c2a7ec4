/*
 * Builds a one-channel create-dialog request from the session's config and the given voice
 * command, and sends it through the session's dialog client. invoke reads the engines and
 * languages from the config and copies the request's locales onto the client. It then hands the
 * request to client.request wrapped in a CreateDialogOneChannelRequest.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import app.payload.CreateDialogOneChannelRequest
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes

/**
 * 根据会话配置创建单通道对话请求并发送。
 */
internal class CreateDialogCall(
    private val session: TranslationChannelEngine,
    private val voiceCommand: CreateDialogReq.VoiceSetting.Command?,
) {
    suspend operator fun invoke(): CreateDialogRes? {
        // With no dialog client there is nothing to send through, so the call returns null without
        // building a request; callers must treat null as not sent.
        val client = session.dialogClient ?: return null
        val nonce = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(0x1C, 0x3B, -68, -26, 0x79, 0x41, 0x75, 0x7A, 0x18, 0x20, -74, -5),
            byteArrayOf(0x6C, 0x49, -39, -107, 0x1C, 0x2F, 0x01, 0x1B),
        )
        val config = session.config
        val trans = config.onlineTranslateEngine.apiValue
        val asr = config.onlineRecognizeEngine.apiValue
        val src = config.sourceLang
        val tgt = config.targetLang
        val req = CreateDialogOneChannelReq(
            roomNo = "",
            scenario = StringFogHolder.Decryptor.decrypt(
                byteArrayOf(
                    91, -75, -30, 17,
                    -38, -38, -96, -127,
                    74, -104, -16, 15,
                    -52, -45, -94, -99,
                    112, -77, -20, 32,
                    -38, -58, -92, -112,
                    76, -81,
                ),
                byteArrayOf(47, -57, -125, 127, -87, -74, -63, -11),
            ),
            vadEnabled = false,
            voiceSetting = voiceCommand,
            customVocabularyEnabled = true,
            translateEngine = trans,
            recognizeEngine = asr,
            messageTunnel = StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-50, 79, -34), byteArrayOf(-68, 59, -77, -26, -42, -51, -2, -81),
            ),
            translateLocale = tgt,
            recognizeLocale = src,
        )
        // The client's locales are taken from the built request, not straight from the config, so
        // the client and the request it is about to send agree.
        client.recognizeLocale = req.recognizeLocale
        client.translateLocale = req.translateLocale
        // Suspends until client.request completes and returns its result unchanged, which may be
        // null.
        return client.request(nonce, CreateDialogOneChannelRequest(client, req))
    }
}
