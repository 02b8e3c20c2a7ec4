/*
 * Builds and sends the create-dialog request that opens a translation room, then turns the server
 * reply into a TmkTranslationRoomDialogResponse. createDialog picks the request shape from
 * config.scenario and runs the repository call on the IO dispatcher under a single timeout.
 * Timeouts become TmkTranslationException, while other cancellations pass through unchanged.
 * createDiagnosticRequest reuses the same private builders to produce a path and a Gson JSON body,
 * so the diagnostic body matches what createDialog would build for the same config. The companion
 * constants are decrypted once and shared by every instance.
 */
package app.dialog

import app.cancel.ExceptionMapper
import app.catalog.TimeoutConfig
import app.crypto2.StringFogHolder
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkDialogConversationAudioMode
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 房间建连阶段的 createDialog 助手。
 *
 * 整个 createDialog 请求用 [kotlinx.coroutines.withTimeout] 包住，
 * 并负责构建请求体、把服务端响应转换为 [TmkTranslationRoomDialogResponse]。
 *
 * Chooses one of two repository calls based on the configured scenario. A one-to-one scenario
 * sends a CreateDialogReq with the config's conversation audio mode and labels the reply DIALOG.
 * Every other scenario sends a one-channel request and labels the reply MONO_DIALOG with STANDARD
 * audio mode.
 *
 * @param repository 创建会话的仓库（默认 [DialogRepository]）
 * @param timeoutMillis 整个 createDialog 协程的超时上限，默认 [TimeoutConfig.timeoutMillis]
 */
class TranslationRoomDialog(
    private val repository: DialogRepository = DialogRepository(),
    private val timeoutMillis: Long = TimeoutConfig.timeoutMillis,
) {
    /**
     * 诊断工具专用的 HTTP 请求描述（path + body JSON）。
     */
    data class DiagnosticRequest(
        val path: String,
        val body: String,
    )

    /**
     * 建连入口：整个请求由 withTimeout 包住，超时统一映射为 [TmkTranslationException]。
     */
    suspend fun createDialog(config: TmkTranslationRoomConfig): TmkTranslationRoomDialogResponse {
        /**
         * The order of the catch clauses matters. The timeout catch must come first, then plain
         * cancellation, then everything else.
         */
        return try {
            // The limit covers both the switch to Dispatchers.IO and the repository call. When it
            // expires, withTimeout throws TimeoutCancellationException out of this block.
            withTimeout(timeoutMillis) {
                withContext(Dispatchers.IO) {
                    // This suspends until the repository call returns, and any exception from that
                    // call reaches the handlers below.
                    if (config.scenario == Scenario.ONE_TO_ONE) {
                        // This branch is only entered for ONE_TO_ONE, so the value used here is
                        // config.dialogConversationAudioMode.
                        val dialogConversationAudioMode = if (config.scenario == Scenario.ONE_TO_ONE) {
                            config.dialogConversationAudioMode
                        } else {
                            TmkDialogConversationAudioMode.STANDARD
                        }
                        val res = repository.createDialog(toCreateDialogReq(config, dialogConversationAudioMode))
                        // The audio mode sent in the request is passed on, so the response reports the mode
                        // that was asked for.
                        toDialogResponse(res, TmkTranslationRoomDialogResponse.ApiKind.DIALOG, dialogConversationAudioMode)
                    } else {
                        // Every non-ONE_TO_ONE scenario, including any added later to the enum,
                        // ends up on this one-channel path.
                        val res = repository.createDialogOneChannel(toCreateDialogOneChannelReq(config))
                        toDialogResponse(
                            res,
                            TmkTranslationRoomDialogResponse.ApiKind.MONO_DIALOG,
                            TmkDialogConversationAudioMode.STANDARD,
                        )
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException. If the next
            // catch came first, a timeout would escape as a plain cancellation instead of a
            // TmkTranslationException.
            throw toTranslationException(e)
        } catch (e: CancellationException) {
            // 业务主动取消：原样透传
            throw e
        } catch (e: Exception) {
            // Some non-cancellation exceptions are classified as timeouts by
            // ExceptionMapper.isTimeoutError. Those are converted the same way as a coroutine
            // timeout, and all other exceptions are rethrown unchanged.
            if (ExceptionMapper.isTimeoutError(e)) {
                throw toTranslationException(e)
            }
            throw e
        }
    }

    /**
     * Wraps the cause in a timeout TmkTranslationException. It passes a fixed decrypted label, the
     * configured timeoutMillis and the original exception, so the limit that was hit stays visible
     * to callers.
     */
    private fun toTranslationException(e: Exception): TmkTranslationException {
        return ExceptionMapper.timeoutException(
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(-68, -30, 21, 32, 113, 38, -116, -79, -76, -60, 2, 32, 107, 48, -76, -67, -85, -7, 31, 47, 87, 44, -73, -79),
                byteArrayOf(-33, -112, 112, 65, 5, 67, -40, -36),
            ),
            timeoutMillis,
            e,
        )
    }

    /** 按场景构建诊断用的 path 与 body JSON；一对一场景走多声道请求，其余走单声道请求 */
    fun createDiagnosticRequest(config: TmkTranslationRoomConfig): DiagnosticRequest {
        return when (config.scenario) {
            Scenario.ONE_TO_ONE -> {
                val path = StringFogHolder.stringFog.decrypt(
                    byteArrayOf(-128, -88, 76, -84, -22, -43, -115, -14, -113, -74, 64, -77, -22, -41, -107, -6, -50, -82, 20, -16, -73, -39, -118, -2, -50, -68, 76, -66, -87, -39, -126),
                    byteArrayOf(-31, -40, 37, -33, -59, -74, -27, -109),
                )
                // A new Gson is created on each call. By default Gson leaves out null fields, so a
                // null voiceSettings, conversationAudioMode or contentModeration does not appear
                // in the body.
                DiagnosticRequest(
                    path = path,
                    body = Gson().toJson(
                        toCreateDialogReq(
                            config = config,
                            conversationAudioMode = if (config.scenario == Scenario.ONE_TO_ONE) {
                                // Uses the same mode rule as createDialog, so the diagnostic body
                                // matches the one-to-one request actually sent.
                                config.dialogConversationAudioMode
                            } else {
                                TmkDialogConversationAudioMode.STANDARD
                            },
                        ),
                    ),
                )
            }
            else -> {
                val path = StringFogHolder.stringFog.decrypt(
                    byteArrayOf(-76, 111, 0, 16, -14, -92, 120, 17, -69, 113, 12, 15, -14, -90, 96, 25, -6, 105, 88, 76, -81, -88, 127, 29, -6, 114, 6, 13, -78, -22, 116, 25, -76, 115, 6, 4),
                    byteArrayOf(-43, 31, 105, 99, -35, -57, 16, 112),
                )
                // This body comes from the same one-channel builder that createDialog uses for
                // non-ONE_TO_ONE scenarios.
                DiagnosticRequest(
                    path = path,
                    body = Gson().toJson(toCreateDialogOneChannelReq(config)),
                )
            }
        }
    }

    private fun toCreateDialogReq(
        config: TmkTranslationRoomConfig,
        conversationAudioMode: TmkDialogConversationAudioMode,
    ): CreateDialogReq {
        // speakerType comes from config.roomScenario. This is a separate field from
        // config.scenario, which decides which request type is built.
        val speakerType = config.roomScenario.value
        // 没有 speaker 时不传 voiceSettings
        val voiceSettings = config.speakers.map { speaker ->
            CreateDialogReq.VoiceSetting(
                channel = speaker.channel.value,
                voice = CreateDialogReq.VoiceSetting.Command(
                    gender = speaker.gender.value,
                    soundCtrl = true,
                    volume = 1.0f
                )
            )
        }.takeIf { speakers -> speakers.isNotEmpty() }

        // output and sound are always sent as false. translationList pairs every target locale
        // with the single source locale through LocaleItem.fromLocales.
        return CreateDialogReq(
            roomNo = "",
            speakerType = speakerType,
            output = false,
            voiceSettings = voiceSettings,
            translationList = CreateDialogReq.LocaleItem.fromLocales(
                targetLocales = config.targetLang,
                speakerLocale = config.sourceLang,
            ),
            sound = false,
            translateEngine = config.onlineTranslateEngine.apiValue,
            audioEngine = config.onlineRecognizeEngine.apiValue,
            version = DEFAULT_VERSION,
            translateScenario = config.translateMode.value,
            conversationAudioMode = if (conversationAudioMode == TmkDialogConversationAudioMode.LOW_LATENCY) {
                // Only LOW_LATENCY sends this constant. STANDARD sends null. contentModeration is
                // likewise null whenever the config leaves sensitive-word redaction unset.
                LOW_LATENCY_MODE
            } else {
                null
            },
            contentModeration = config.enableSensitiveWordRedaction?.value,
        )
    }

    private fun toCreateDialogOneChannelReq(config: TmkTranslationRoomConfig): CreateDialogOneChannelReq {
        // Only the first speaker's gender is used. With two speakers the second is ignored, and
        // with none the voiceSetting is null. Unlike the multi-channel request, no soundCtrl or
        // volume is set here.
        val firstVoiceSetting = config.speakers
            .firstOrNull()
            ?.let { speaker ->
                CreateDialogReq.VoiceSetting.Command(
                    gender = speaker.gender.value
                )
            }

        // messageTunnel reuses DEFAULT_VERSION, the same constant that the multi-channel request
        // sends as version. targetLang and sourceLang are passed as given rather than through
        // fromLocales.
        return CreateDialogOneChannelReq(
            roomNo = "",
            scenario = config.roomScenario.value,
            vadEnabled = false,
            customVocabularyEnabled = true,
            voiceSetting = firstVoiceSetting,
            cloudRecordingEnabled = false,
            translateEngine = config.onlineTranslateEngine.apiValue,
            recognizeEngine = config.onlineRecognizeEngine.apiValue,
            messageTunnel = DEFAULT_VERSION,
            translateLocale = config.targetLang,
            recognizeLocale = config.sourceLang,
            translateMode = config.translateMode.value,
            enableSensitiveWordRedaction = config.enableSensitiveWordRedaction?.value,
        )
    }

    private fun toDialogResponse(
        data: CreateDialogRes,
        apiKind: TmkTranslationRoomDialogResponse.ApiKind,
        conversationAudioMode: TmkDialogConversationAudioMode?,
    ): TmkTranslationRoomDialogResponse {
        // The conversationAudioMode is the one chosen by the caller, not one read back from the
        // server reply. The server's speakers list is null-tolerant and becomes an empty list when
        // absent.
        return TmkTranslationRoomDialogResponse(
            roomNo = data.roomNo,
            connectUid = data.connectUid.ifEmpty {
                data.speakers?.firstOrNull { it.channel == SPEAKER_KEY }?.connectUid ?: ""
            },
            connectToken = data.connectToken,
            token = data.tokenInfo.token,
            tokenExpiresIn = data.tokenInfo.expiresIn,
            rtcAppId = data.rtcAppId,
            speakerIdentityNo = data.speakerIdentityNo,
            translationList = data.translationList.map {
                // Copies only locale and subscribeUid for each entry, keeping the server's order.
                TmkTranslationRoomDialogResponse.TranslationItem(
                    locale = it.locale,
                    subscribeUid = it.subscribeUid,
                )
            },
            apiKind = apiKind,
            speakers = data.speakers?.map { speaker ->
                TmkTranslationRoomDialogResponse.SpeakerInfo(
                    channel = speaker.channel,
                    locale = speaker.locale,
                    connectUid = speaker.connectUid,
                    connectToken = speaker.connectToken,
                    subscribeUid = speaker.subscribeUid,
                    speakerIdentityNo = speaker.speakerIdentityNo
                )
            } ?: emptyList(),
            conversationAudioMode = conversationAudioMode,
            region = data.region
        )
    }

    /**
     * These values are decrypted when the class is first initialized. Every call then reuses them
     * without decrypting again.
     */
    companion object {
        /** Dialog API 版本（服务端协议字段） */
        private val DEFAULT_VERSION = StringFogHolder.stringFog.decrypt(
            byteArrayOf(-34, 1, 20),
            byteArrayOf(-84, 117, 121, -22, -66, 21, -33, 54),
        )
        /**
         * Sent as conversationAudioMode only when the requested mode is LOW_LATENCY.
         */
        private val LOW_LATENCY_MODE = StringFogHolder.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(67, 32, -54, -99, 82, -78, -56, 71),
        )
        /** speaker 通道标识 */
        private val SPEAKER_KEY = StringFogHolder.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(85, -78, -124, 109, -128, 17, 114, -18),
        )
    }
}
