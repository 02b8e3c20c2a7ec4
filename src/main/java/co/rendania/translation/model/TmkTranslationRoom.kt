/*
 * Holds a translation room's identity and join state, and offers room-level updates that either go
 * to the active channel or call RoomUpdateService directly. Room creation and join code move the
 * state forward through setDialogResponse and the mark methods, and canCreateChannel reads both
 * the join state and the stored response. Each update first checks local state and reports errors
 * by posting to the main thread. If the checks pass, it runs a network request on Dispatchers.IO
 * and delivers the outcome on the main thread. Diagnostic logging happens only once
 * diagnosisExtraParams is set, and the returned Cancelable objects let callers suppress callbacks.
 */
package co.rendania.translation.model

import android.os.Handler
import android.os.Looper
import app.cancel.CancelableCallback
import app.cancel.MainThreadDispatcher
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.enums.TmkOnlineRecognizeEngine
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import app.config2.RoomUpdateService
import app.crypto2.StringFogHolder
import app.diagnosis2.DiagnosisLogger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 翻译房间对象。
 *
 * 创建成功后会关联 [dialogResponse]，房间内业务 [updateTranslateEngine]、[updateScenario] 优先使用其中的房间号。
 */
data class TmkTranslationRoom(
    var roomId: String,
    /** 在线识别引擎，默认 [TmkOnlineRecognizeEngine.DEFAULT]。 */
    var onlineRecognizeEngine: TmkOnlineRecognizeEngine = TmkOnlineRecognizeEngine.DEFAULT
) {
    @Transient
    private val dialogResponseRef = AtomicReference<TmkTranslationRoomDialogResponse?>(null)
    /**
     * Starts as LOCAL_ONLY and only becomes CREATED once setDialogResponse stores a server
     * response.
     */
    @Transient
    private val joinStateRef = AtomicReference(TmkTranslationRoomJoinState.LOCAL_ONLY)

    /**
     * Used by updateRoomLocale and updateSpeaker. While it is null, those calls report error
     * 2003002 instead of forwarding, and markClosed resets it to null.
     */
    @Transient
    internal var activeChannel: TmkTranslationChannel? = null
    /**
     * While this is null, every diagnostic call in this class is skipped, including logEvent,
     * logSuccess and logFailure.
     */
    @Transient
    internal var diagnosisExtraParams: Map<String, Any>? = null
    @Transient
    internal var closeRoomAuthorizationToken: String? = null

    /** 创建房间后的返回响应（若存在）。 */
    fun dialogResponse(): TmkTranslationRoomDialogResponse? = dialogResponseRef.get()

    fun joinState(): TmkTranslationRoomJoinState = joinStateRef.get()

    /**
     * Both conditions must hold: the state must be CREATED or JOINED, and a dialog response must
     * be stored. Any other state returns false, even if a response exists, so a CLOSED room that
     * still holds its response cannot create a channel.
     */
    fun canCreateChannel(): Boolean = when (joinStateRef.get()) {
        TmkTranslationRoomJoinState.CREATED,
        TmkTranslationRoomJoinState.JOINED -> dialogResponseRef.get() != null
        else -> false
    }

    /**
     * Besides storing the response, this overwrites roomId with the server's roomNo. A room built
     * with a blank roomId therefore gets a usable id here. It also moves the state to CREATED,
     * which canCreateChannel requires.
     */
    internal fun setDialogResponse(response: TmkTranslationRoomDialogResponse) {
        dialogResponseRef.set(response)
        roomId = response.roomNo
        joinStateRef.set(TmkTranslationRoomJoinState.CREATED)
    }

    internal fun markJoining() {
        joinStateRef.set(TmkTranslationRoomJoinState.JOINING)
    }

    internal fun markJoined() {
        joinStateRef.set(TmkTranslationRoomJoinState.JOINED)
    }

    /**
     * A CLOSED state is never overwritten. A join failure reported after the room was closed
     * therefore leaves it CLOSED instead of changing it to JOIN_FAILED.
     */
    internal fun markJoinFailed() {
        if (joinStateRef.get() != TmkTranslationRoomJoinState.CLOSED) {
            joinStateRef.set(TmkTranslationRoomJoinState.JOIN_FAILED)
        }
    }

    /**
     * The channel is cleared along with setting CLOSED, so later updateRoomLocale and
     * updateSpeaker calls take their error path.
     */
    internal fun markClosed() {
        activeChannel = null
        joinStateRef.set(TmkTranslationRoomJoinState.CLOSED)
    }

    @Deprecated(message = "Use TmkTranslationChannel.updateRoomLocale(...) instead.")
    fun updateRoomLocale(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        callback: ActionCallback
    ): Cancelable {
        // The property is read once into a local. A markClosed on another thread between the null
        // check and the call therefore cannot cause a null dereference.
        val channel = activeChannel
        if (channel == null) {
            val cancelable = CancelableCallback()
            // The error is posted to the main looper instead of raised directly, so onError never
            // runs inside this call. The message text comes from
            // StringFogHolder.stringFog.decrypt.
            Handler(Looper.getMainLooper()).post {
                if (cancelable.canceled.get()) return@post
                val error = TmkTranslationException.wrap(
                    ErrorCodes.INVALID_STATE,
                    StringFogHolder.stringFog.decrypt(
                        byteArrayOf(118, 34, -79, -31, -78, 2, -31, 8, 4, 35, -79, -84, -13, 9, -12, 18, 82, 40, -2, -29,
                            -4, 6, -23, 21, 65, 109, -67, -28, -13, 4, -18, 30, 72),
                        byteArrayOf(36, 77, -34, -116, -110, 106, -128, 123)
                    ),
                    null,
                )
                callback.onError(error.errorCode, error)
            }
            return cancelable
        }

        val cancelable = CancelableCallback()
        // The same cancelable is handed to the channel, which makes cancelling it the caller's way
        // to reach the channel's operation.
        channel.updateRoomLocaleInternal(sourceLocales, targetLocales, cancelable, callback)
        return cancelable
    }


    /**
     * 更新房间的翻译引擎。
     * 端到端识别模式下不支持，将回调错误。
     */
    @Deprecated(message = "Use TmkTranslationChannel.updateTranslateEngine(...) instead.")
    fun updateTranslateEngine(
        engine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC,
        callback: ActionCallback
    ): Cancelable {
        val cancelable = CancelableCallback()
        // The event name and its parameter key are decrypted on every call. The logged parameter
        // value is the requested engine's apiValue.
        val logUpdateTranslateEngine = StringFogHolder.stringFog.decrypt(
            byteArrayOf(-105, 83, 19, -13, -81, -57, 113, 8, -117, 79, 16, -1, -11, -42, 92, 12, -117, 91, 21, -16,
                -28, -99, 118, 25, -127, 93, 8, -5),
            byteArrayOf(-27, 60, 124, -98, -127, -77, 3, 105)
        )
        val logParamKeyTranslateEngine = StringFogHolder.stringFog.decrypt(
            byteArrayOf(106, -84, 58, 72, -114, -81),
            byteArrayOf(15, -62, 93, 33, -32, -54, 111, -76)
        )
        val logParams = mapOf(logParamKeyTranslateEngine to engine.apiValue)
        diagnosisExtraParams?.let { DiagnosisLogger.logEvent(it, logUpdateTranslateEngine, logParams) }
        // In END_TO_END recognition mode no request is sent at all. The failure is logged with
        // code 2001105, and the error reaches the callback on the main thread unless the caller
        // cancels first.
        if (onlineRecognizeEngine == TmkOnlineRecognizeEngine.END_TO_END) {
            val operation = StringFogHolder.stringFog.decrypt(
                byteArrayOf(-60, 101, 49, 75, -57, 110, -87, -20, -40, 121, 50, 71, -99, 127, -124, -24, -40, 109, 55, 72,
                    -116, 52, -82, -3, -46, 107, 42, 67),
                byteArrayOf(-74, 10, 94, 38, -23, 26, -37, -115)
            )
            val msg = StringFogHolder.stringFog.decrypt(
                byteArrayOf(-109, -128, -87, -46, -14, -21, 93, -10, -37, -50, -70, -94, -100, -56, 52, -69, -4, -108,
                    -17, -96, -50, -65, 2, -48, -110, -65, -87, -47, -10, -38, 95, -43, -13, -51, -117, -107, -99, -28,
                    1, -75, -37, -70, -29, -117, -17, -67, 41, -45),
                byteArrayOf(116, 43, 6, 55, 122, 91, -70, 93)
            )
            logOperationFailure(operation, ErrorCodes.ENGINE_NOT_SUPPORTED, msg)
            MainThreadDispatcher.runOnMain {
                if (!cancelable.canceled.get()) {
                    val error = TmkTranslationException.wrap(
                        ErrorCodes.ENGINE_NOT_SUPPORTED,
                        StringFogHolder.stringFog.decrypt(
                            byteArrayOf(6, -76, 19, -84, -25, 17, 40, 16, 78, -6, 0, -36, -119, 50, 65, 93, 105, -96, 85,
                                -34, -37, 69, 119, 54, 7, -117, 19, -81, -29, 32, 42, 51, 102, -7, 49, -21, -120, 30, 116,
                                83, 78, -114, 89, -11, -6, 71, 92, 53),
                            byteArrayOf(-31, 31, -68, 73, 111, -95, -49, -69)
                        ),
                        null,
                    )
                    callback.onError(ErrorCodes.ENGINE_NOT_SUPPORTED, error)
                }
            }
            return cancelable
        }
        // The roomNo from the dialog response wins over the property. Otherwise the property
        // roomId is used, and this local shadows it for the rest of the method. For example, a
        // room with roomId "" and no response ends up in the blank branch below.
        val roomId = dialogResponseRef.get()?.roomNo ?: roomId
        // isBlank also rejects ids made only of whitespace, such as " ", so those never reach the
        // server.
        if (roomId.isBlank()) {
            val operation = StringFogHolder.stringFog.decrypt(
                byteArrayOf(-78, 53, -63, 53, 6, -23, 74, -128, -82, 41, -62, 57, 92, -8, 103, -124, -82, 61, -57, 54,
                    77, -77, 77, -111, -92, 59, -38, 61),
                byteArrayOf(-64, 90, -82, 88, 40, -99, 56, -31)
            )
            val msg = StringFogHolder.stringFog.decrypt(
                byteArrayOf(-70, 85, 8, 46, 52, 6, -84, -6, -95, 73, 71, 38, 6, 24, -73, -93, -28, 26, 4, 34, 5, 6,
                    -84, -82, -24, 79, 23, 39, 10, 28, -90, -6, -68, 72, 6, 45, 24, 4, -94, -82, -83, 26, 2, 45, 12, 1,
                    -83, -65),
                byteArrayOf(-56, 58, 103, 67, 107, 104, -61, -38)
            )
            logOperationFailure(operation, ErrorCodes.INVALID_STATE, msg)
            Handler(Looper.getMainLooper()).post {
                if (!cancelable.canceled.get()) {
                    val error = TmkTranslationException.wrap(
                        ErrorCodes.INVALID_STATE,
                        StringFogHolder.stringFog.decrypt(
                            byteArrayOf(104, -1, 70, 30, -6, -122, -28, 122, 115, -29, 9, 22, -56, -104, -1, 35, 54, -80,
                                74, 18, -53, -122, -28, 46, 58, -27, 89, 23, -60, -100, -18, 122, 110, -30, 72, 29, -42,
                                -124, -22, 46, 127, -80, 76, 29, -62, -127, -27, 63),
                            byteArrayOf(26, -112, 41, 115, -91, -24, -117, 90)
                        ),
                        null,
                    )
                    callback.onError(error.errorCode, error)
                }
            }
            return cancelable
        }
        // The coroutine runs in a new IO scope that is tied to no lifecycle. Only the cancel
        // action registered below stops it.
        val job = CoroutineScope(Dispatchers.IO).launch {
            val response = RoomUpdateService.updateTranslateEngine(roomId, engine.apiValue)
            Handler(Looper.getMainLooper()).post {
                // The canceled flag is checked again after the response arrives. A cancel made
                // while the request was in flight therefore suppresses both logging and the
                // callback, even when the job had already finished.
                if (cancelable.canceled.get()) return@post
                if (response.isSuccess) {
                    logOperationSuccess(
                        StringFogHolder.stringFog.decrypt(
                            byteArrayOf(-37, 9, 2, 44, -105, -86, 21, -48, -57, 21, 1, 32, -51, -69, 56, -44, -57, 1, 4,
                                47, -36, -16, 18, -63, -51, 7, 25, 36),
                            byteArrayOf(-87, 102, 109, 65, -71, -34, 103, -79)
                        )
                    )
                    // A success is reported as one final Result with isLast set to true. Its extra
                    // data holds the engine's apiValue under a single decrypted key.
                    val resultData = Result.Builder().setIsLast(true).setExtraData(
                        mapOf(
                            StringFogHolder.stringFog.decrypt(
                                byteArrayOf(79, -19, -54, 24, 99, -52, -67, 72, 94, -64, -50, 24, 119, -55, -78, 89),
                                byteArrayOf(59, -97, -85, 118, 16, -96, -36, 60)
                            ) to engine.apiValue
                        )
                    ).build()
                    callback.onSuccess(resultData)
                } else {
                    logOperationFailure(
                        StringFogHolder.stringFog.decrypt(
                            byteArrayOf(124, 87, -31, 106, 52, -14, 13, -84, 96, 75, -30, 102, 110, -29, 32, -88, 96, 95,
                                -25, 105, 127, -88, 10, -67, 106, 89, -6, 98),
                            byteArrayOf(14, 56, -114, 7, 26, -122, 127, -51)
                        ),
                        response.code, response.message
                    )
                    // The backend code and message are wrapped into the exception, with 2003004
                    // passed as the third argument to wrapBackend. The callback receives
                    // whatever errorCode that produces.
                    val exception = TmkTranslationException.wrapBackend(response.code, response.message, 2003004)
                    callback.onError(exception.errorCode, exception)
                }
            }
        }
        // 取消时一并取消请求协程
        cancelable.registerCancelAction {
            job.cancel()
        }
        return cancelable
    }

    /**
     * 设置房间的场景。
     */
    @Deprecated(message = "Use TmkTranslationChannel.updateScenario(...) instead.")
    fun updateScenario(
        scenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH,
        callback: ActionCallback
    ) {
        // Same diagnostic pattern as updateTranslateEngine, but it logs scenario.value under its
        // own key.
        val logUpdateScenario = StringFogHolder.stringFog.decrypt(
            byteArrayOf(-79, 13, -112, 62, -12, -20, -43, -126, -83, 3, -115, 58, -75, -79, -61, -105, -89, 3, -117, 54),
            byteArrayOf(-61, 98, -1, 83, -38, -97, -74, -25)
        )
        val logParamKeyScenario = StringFogHolder.stringFog.decrypt(
            byteArrayOf(-56, -121, -101, 108, -127, 81, -75, -128),
            byteArrayOf(-69, -28, -2, 2, -32, 35, -36, -17)
        )
        val logParams = mapOf(logParamKeyScenario to scenario.value)
        diagnosisExtraParams?.let { DiagnosisLogger.logEvent(it, logUpdateScenario, logParams) }
        // Resolves the room number exactly as updateTranslateEngine does: the response's roomNo
        // first, then the roomId property.
        val roomId = dialogResponseRef.get()?.roomNo ?: roomId
        if (roomId.isBlank()) {
            val operation = StringFogHolder.stringFog.decrypt(
                byteArrayOf(-33, -108, -41, 107, 111, -50, -35, 46, -61, -102, -54, 111, 46, -109, -53, 59, -55, -102,
                    -52, 99),
                byteArrayOf(-83, -5, -72, 6, 65, -67, -66, 75)
            )
            val msg = StringFogHolder.stringFog.decrypt(
                byteArrayOf(102, -43, 51, -75, 19, 104, 95, 5, 125, -55, 124, -67, 33, 118, 68, 92, 56, -102, 63, -71,
                    34, 104, 95, 81, 52, -49, 44, -68, 45, 114, 85, 5, 102, -43, 51, -75, 108, 117, 83, 64, 122, -37, 46,
                    -79, 35),
                byteArrayOf(20, -70, 92, -40, 76, 6, 48, 37)
            )
            logOperationFailure(operation, ErrorCodes.INVALID_STATE, msg)
            // This method returns no Cancelable and checks no cancel flag, so the error is always
            // delivered to the callback.
            MainThreadDispatcher.runOnMain {
                val exception = TmkTranslationException.wrap(
                    ErrorCodes.INVALID_STATE,
                    StringFogHolder.stringFog.decrypt(
                        byteArrayOf(-118, 100, -80, 113, -56, -40, 30, 80, -111, 120, -1, 121, -6, -58, 5, 9, -44, 43,
                            -68, 125, -7, -40, 30, 4, -40, 126, -81, 120, -10, -62, 20, 80, -118, 100, -80, 113, -73, -59,
                            18, 21, -106, 106, -83, 117, -8),
                        byteArrayOf(-8, 11, -33, 28, -105, -74, 113, 112)
                    ),
                    null
                )
                callback.onError(exception.errorCode, exception)
            }
            return
        }

        // The launched job is not kept, and there is no END_TO_END check. Once started, the
        // request runs to completion and its result always reaches the callback on the main
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            val response = RoomUpdateService.updateRoomScenario(roomId, scenario.value)
            MainThreadDispatcher.runOnMain {
                if (response.isSuccess) {
                    logOperationSuccess(
                        StringFogHolder.stringFog.decrypt(
                            byteArrayOf(-87, -43, -106, -6, 74, 81, 75, -91, -75, -37, -117, -2, 11, 12, 93, -80, -65,
                                -37, -115, -14),
                            byteArrayOf(-37, -70, -7, -105, 100, 34, 40, -64)
                        )
                    )
                    // A success carries scenario.value in the extra data of a final Result.
                    val resultData = Result.Builder().setIsLast(true).setExtraData(
                        mapOf(
                            StringFogHolder.stringFog.decrypt(
                                byteArrayOf(119, 63, -116, 13, -60, -43, -81, 72),
                                byteArrayOf(4, 92, -23, 99, -91, -89, -58, 39)
                            ) to scenario.value
                        )
                    ).build()
                    callback.onSuccess(resultData)
                } else {
                    logOperationFailure(
                        StringFogHolder.stringFog.decrypt(
                            byteArrayOf(-72, -27, 104, 69, -26, 2, 51, -6, -92, -21, 117, 65, -89, 95, 37, -17, -82, -21,
                                115, 77),
                            byteArrayOf(-54, -118, 7, 40, -56, 113, 80, -97)
                        ),
                        response.code, response.message
                    )
                    val exception = TmkTranslationException.wrapBackend(response.code, response.message, 2003004)
                    callback.onError(exception.errorCode, exception)
                }
            }
        }
    }

    /**
     * Takes a Cancelable from the caller instead of creating one. With an active channel, it
     * forwards the speakers and that same Cancelable. Without one, it posts error 2003002, and
     * only if the Cancelable has not been canceled by the time the post runs.
     */
    internal fun updateSpeaker(
        speakers: List<TmkSpeaker>,
        cancelable: Cancelable,
        callback: ActionCallback,
    ) {
        val channel = activeChannel
        if (channel == null) {
            Handler(Looper.getMainLooper()).post {
                if (!cancelable.isCanceled()) {
                    val exception = TmkTranslationException.wrap(
                        ErrorCodes.INVALID_STATE,
                        StringFogHolder.stringFog.decrypt(
                            byteArrayOf(-104, 0, 122, -123, 82, 44, 7, 43, -22, 1, 122, -56, 19, 39, 18, 49, -68, 10, 53,
                                -121, 28, 40, 15, 54, -81, 79, 118, -128, 19, 42, 8, 61, -90),
                            byteArrayOf(-54, 111, 21, -24, 114, 68, 102, 88)
                        ),
                        null
                    )
                    callback.onError(exception.errorCode, exception)
                }
            }
            return
        }
        channel.updateSpeakerInternal(speakers, cancelable, callback)
    }

    /**
     * Writes a success entry only when diagnosisExtraParams is set, passing the operation name
     * together with those params.
     */
    private fun logOperationSuccess(operation: String) {
        diagnosisExtraParams?.let { DiagnosisLogger.logSuccess(operation, it) }
    }

    /**
     * Writes the operation, the numeric code and the message in one entry. It is used for both
     * local check failures and backend failures.
     */
    private fun logOperationFailure(operation: String, code: Int, message: String) {
        diagnosisExtraParams?.let { DiagnosisLogger.logFailure(it, operation, code, message) }
    }
}
