/*
 * Sends four kinds of room-setting change (languages, TTS, translate engine, scenario) to a remote
 * API through one shared RoomApiClient, and turns every outcome into a SpeechResponse instead of
 * throwing. Each public suspend method follows the same path: it rejects a blank roomId, builds a
 * request model and logs it, then calls the client under a withTimeout bound taken from
 * TimeoutConfig and maps the reply code. Code 0 becomes isSuccess = true, and any other code is
 * passed back with the server's message. A timeout yields code 2001107, and other exceptions go
 * through the private toSpeechResponse mapping, so callers only check isSuccess and read code and
 * message.
 */
package app.config2

import app.catalog.TimeoutConfig
import app.crypto2.StringFogHolder
import app.error.ResponseException
import app.net.RoomApiClient
import app.privacy.LogForwarder
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.sdk.lingcast.net.model.RoomLocaleReq
import co.rendania.sdk.lingcast.net.model.RoomScenarioReq
import co.rendania.sdk.lingcast.net.model.RoomTtsPatchReq
import co.rendania.sdk.lingcast.net.model.SpeechResponse
import co.rendania.sdk.lingcast.net.model.RecognizeEngineReq
import co.rendania.translation.TmkTranslationException.ErrorCodes
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal object RoomUpdateService {
    private val tag = RoomUpdateService::class.java.simpleName

    /**
     * Built on first use by any of the four methods and then shared by all of them; Kotlin's
     * default lazy is synchronized, so concurrent first calls still create a single RoomApiClient.
     */
    internal val apiClient by lazy { createApiClient() }

    private fun createApiClient(): RoomApiClient = RoomApiClient()

    /**
     * 更新房间语言
     *
     * @param roomId 房间ID
     * @param sourceLangs 源语言列表
     * @param targetLangs 目标语言列表
     * @return SpeechResponse - success=true 表示成功
     */
    suspend fun updateRoomLocale(
        roomId: String,
        sourceLangs: List<String>,
        targetLangs: List<String>
    ): SpeechResponse {
        // The whole body sits inside try, so request building, logging and the client call all end
        // in a SpeechResponse; the return inside the blank check leaves the function at once.
        return try {
            // isBlank rejects empty and whitespace-only ids such as "  ", so nothing is built or
            // sent for them; the failure text comes from StringFogHolder.decrypt of the two byte
            // arrays.
            if (roomId.isBlank()) {
                return SpeechResponse(
                    isSuccess = false,
                    code = ErrorCodes.INVALID_STATE,
                    message = StringFogHolder.decrypt(
                        byteArrayOf(10, -82, -101, -8, 51, 73, 100, -82, 11, -31, -111, -8, 13, 82, 61),
                        byteArrayOf(120, -63, -12, -107, 125, 38, 68, -57)
                    )
                )
            }

            val request = RoomLocaleReq.create(sourceLangs, targetLangs)
            LogForwarder.debug(tag, "updateRoomLocale req: $request")

            // withTimeout cancels the client call once TimeoutConfig.timeoutMillis has elapsed and
            // throws TimeoutCancellationException, which the first catch below handles.
            val response = withTimeout(TimeoutConfig.timeoutMillis) {
                RoomLocaleUpdate(roomId, request).update()
            }

            // Only code 0 counts as success, and the returned response then sets nothing but
            // isSuccess = true.
            if (response.code == 0) {
                LogForwarder.debug(tag, "updateRoomLocale success: $sourceLangs -> $targetLangs")
                SpeechResponse(isSuccess = true)
            } else {
                LogForwarder.error(tag, "updateRoomLocale failed: ${response.message}")
                // A non-zero server code is returned unchanged with the server's message, so
                // callers see the remote error rather than a local code.
                SpeechResponse(isSuccess = false, code = response.code, message = response.message)
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException and therefore an Exception,
            // so this handler must stay ahead of the generic one or timeouts would end up as
            // 2001999.
            val msg = "updateRoomLocale timeout after ${TimeoutConfig.timeoutMillis}ms"
            LogForwarder.error(tag, msg)
            SpeechResponse(isSuccess = false, code = ErrorCodes.NETWORK_UNAVAILABLE, message = msg)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogForwarder.error(tag, "updateRoomLocale error: $e")
            // A ResponseException keeps its type's code and msg; any other exception becomes
            // 2001999 with its message or, when that is null, its toString().
            e.toSpeechResponse()
        }
    }

    /**
     * 更新房间 TTS
     *
     * @param roomId 房间ID
     * @param speakers 各声道的说话人配置
     * @return SpeechResponse - success=true 表示成功
     */
    suspend fun updateRoomTts(
        roomId: String,
        speakers: List<TmkSpeaker>
    ): SpeechResponse {
        // Same flow as updateRoomLocale; only the request model and the client method differ.
        return try {
            if (roomId.isBlank()) {
                return SpeechResponse(
                    isSuccess = false,
                    code = ErrorCodes.INVALID_STATE,
                    message = StringFogHolder.decrypt(
                        byteArrayOf(124, 115, 49, -49, -10, 103, -126, -45, 125, 60, 59, -49, -56, 124, -37),
                        byteArrayOf(14, 28, 94, -94, -72, 8, -94, -70)
                    )
                )
            }

            // fromSpeakers folds the speakers into one patch request; nothing here checks
            // the list size, so an empty list is still sent.
            val request = RoomTtsPatchReq.fromSpeakers(speakers)
            LogForwarder.debug(tag, "updateRoomTts req: $request")

            val response = withTimeout(TimeoutConfig.timeoutMillis) {
                RoomTtsPatchUpdate(roomId, request).update()
            }

            if (response.code == 0) {
                LogForwarder.debug(tag, "updateRoomTts success: $speakers")
                SpeechResponse(isSuccess = true)
            } else {
                LogForwarder.error(tag, "updateRoomTts failed: ${response.message}")
                SpeechResponse(isSuccess = false, code = response.code, message = response.message)
            }
        } catch (e: TimeoutCancellationException) {
            val msg = "updateRoomTts timeout after ${TimeoutConfig.timeoutMillis}ms"
            LogForwarder.error(tag, msg)
            // Uses the same timeout code as the other three methods, so callers can treat timeouts
            // alike whichever setting was being changed.
            SpeechResponse(isSuccess = false, code = ErrorCodes.NETWORK_UNAVAILABLE, message = msg)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogForwarder.error(tag, "updateRoomTts error: $e")
            e.toSpeechResponse()
        }
    }

    /**
     * 更新翻译引擎
     *
     * @param roomId 房间ID
     * @param engine 引擎名称
     * @return SpeechResponse - success=true 表示成功
     */
    suspend fun updateTranslateEngine(roomId: String, engine: String): SpeechResponse {
        // Same flow again; only roomId is checked, and engine is sent as given, even if blank.
        return try {
            if (roomId.isBlank()) {
                return SpeechResponse(
                    isSuccess = false,
                    code = ErrorCodes.INVALID_STATE,
                    message = StringFogHolder.decrypt(
                        byteArrayOf(-66, -76, 11, 101, -59, -10, -124, 104, -65, -5, 1, 101, -5, -19, -35),
                        byteArrayOf(-52, -37, 100, 8, -117, -103, -92, 1)
                    )
                )
            }

            val request = RecognizeEngineReq(translate_engine = engine)
            LogForwarder.debug(tag, "updateTranslateEngine req: $request")

            // Each call gets its own full timeout budget; nothing is retried after a timeout or a
            // failure code.
            val response = withTimeout(TimeoutConfig.timeoutMillis) {
                TranslateEngineUpdate(roomId, request).update()
            }

            if (response.code == 0) {
                LogForwarder.debug(tag, "updateTranslateEngine success: $engine")
                SpeechResponse(isSuccess = true)
            } else {
                LogForwarder.error(tag, "updateTranslateEngine failed: ${response.message}")
                SpeechResponse(isSuccess = false, code = response.code, message = response.message)
            }
        } catch (e: TimeoutCancellationException) {
            val msg = "updateTranslateEngine timeout after ${TimeoutConfig.timeoutMillis}ms"
            LogForwarder.error(tag, msg)
            SpeechResponse(isSuccess = false, code = ErrorCodes.NETWORK_UNAVAILABLE, message = msg)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogForwarder.error(tag, "updateTranslateEngine error: $e")
            e.toSpeechResponse()
        }
    }

    /**
     * 更新房间场景
     *
     * @param roomId 房间ID
     * @param scenario 场景名称
     * @return SpeechResponse - success=true 表示成功
     */
    suspend fun updateRoomScenario(roomId: String, scenario: String): SpeechResponse {
        // Same flow; scenario is passed through unchecked, just like engine.
        return try {
            if (roomId.isBlank()) {
                return SpeechResponse(
                    isSuccess = false,
                    code = ErrorCodes.INVALID_STATE,
                    message = StringFogHolder.decrypt(
                        byteArrayOf(96, -34, 127, -13, 117, -56, -35, -69, 97, -111, 117, -13, 75, -45, -124),
                        byteArrayOf(18, -79, 16, -98, 59, -89, -3, -46)
                    )
                )
            }

            val request = RoomScenarioReq(scenario)
            LogForwarder.debug(tag, "updateRoomScenario req: $request")

            val response = withTimeout(TimeoutConfig.timeoutMillis) {
                RoomScenarioUpdate(roomId, request).update()
            }

            if (response.code == 0) {
                LogForwarder.debug(tag, "updateRoomScenario success: $scenario")
                SpeechResponse(isSuccess = true)
            } else {
                LogForwarder.error(tag, "updateRoomScenario failed: ${response.message}")
                SpeechResponse(isSuccess = false, code = response.code, message = response.message)
            }
        } catch (e: TimeoutCancellationException) {
            // The message embeds the configured limit, e.g. a timeoutMillis of 5000 gives
            // "updateRoomScenario timeout after 5000ms".
            val msg = "updateRoomScenario timeout after ${TimeoutConfig.timeoutMillis}ms"
            LogForwarder.error(tag, msg)
            SpeechResponse(isSuccess = false, code = ErrorCodes.NETWORK_UNAVAILABLE, message = msg)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogForwarder.error(tag, "updateRoomScenario error: $e")
            // Falls through to the shared mapping, so this method reports non-timeout errors with
            // the same codes as the other three.
            e.toSpeechResponse()
        }
    }

    // Known response errors keep their own code and message; anything else becomes a generic failure.
    private fun Exception.toSpeechResponse(): SpeechResponse =
        when (this) {
            is ResponseException -> SpeechResponse(
                isSuccess = false,
                code = type.code,
                message = type.msg
            )
            else -> SpeechResponse(
                isSuccess = false,
                code = ErrorCodes.UNKNOWN_ERROR,
                message = message ?: this.toString()
            )
        }
}
