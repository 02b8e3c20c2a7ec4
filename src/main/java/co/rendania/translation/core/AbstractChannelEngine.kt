/*
 * Defines the base lifecycle of a translation channel engine: set it up with init, then start,
 * push audio, stop and release. Runtime state goes through an optional ChannelStateDispatcher held
 * in stateMachine. Reads fall back to IDLE/NONE and writes are dropped while that dispatcher is
 * null. The room operations (join, scenario, delivery mode, locale, speakers) report failure
 * through their own callbacks by default. updateSpeaker alone defers that report to the main
 * thread and drops it if the cancelable was canceled first.
 */
package co.rendania.translation.core

import android.content.Context
import android.os.Handler
import android.os.Looper

import crypto.StringDecryptor

import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TmkTranslateDeliveryMode
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import co.rendania.translation.model.TmkTranslationRoomDialogResponse

import app.translation.channel.ChannelCallback
import app.translation.channel.ChannelStateDispatcher
import app.translation.channel.ResultArena

import app.cancel.CancelableCallback

/**
 * 翻译通道引擎的抽象基类；未覆写的可选操作以错误码 2001105 回调失败。
 */
abstract class AbstractChannelEngine {
    var resultArena: ResultArena? = null
    /**
     * Like resultArena, this is publicly settable and is not read by any method of this base
     * class.
     */
    var callback: TmkTranslationListener? = null
    /**
     * When null, currentRuntimeState returns an IDLE/NONE snapshot and updateRuntimeState silently
     * does nothing, so engines work without a dispatcher attached.
     */
    internal var stateMachine: ChannelStateDispatcher? = null

    abstract fun getType(): EngineType

    @get:JvmName("engineType")
    val type: EngineType
        get() = getType()

    /**
     * Completion is signalled through exactly one of the two lambdas.
     */
    abstract fun init(
        context: Context,
        config: TmkTransChannelConfig,
        onReady: () -> Unit,
        onError: (code: Int, message: String) -> Unit,
    )

    abstract fun start()

    /**
     * Calls the abstract start() synchronously and reports success only after it returns. If
     * start() throws, onSuccess is skipped and the exception propagates. A null callback just
     * starts the engine.
     */
    internal open fun start(callback: ChannelCallback?) {
        start()
        callback?.onSuccess()
    }

    internal open fun joinRoom(
        dialogResponse: TmkTranslationRoomDialogResponse,
        callback: ChannelCallback,
    ): Cancelable {
        // The error is delivered on the caller's thread before this method returns, so the caller
        // sees onError before it gets the Cancelable.
        callback.onError(
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            StringDecryptor.impl.decrypt(
                byteArrayOf(
                    -49, -80, -98, 22, -67, 101, 111, -56,
                    -23, -85, -117, 13, -74, 110, 59, -116,
                    -29, -96, -97, 68, -74, 100, 111, -56,
                    -1, -80, -100, 20, -73, 121, 111, -56,
                    -4, -73, -119, 20, -71, 121, 126, -116,
                    -84, -73, -125, 11, -75, 43, 113, -121,
                    -27, -85,
                ),
                byteArrayOf(-116, -59, -20, 100, -40, 11, 27, -24),
            ),
        )
        // A fresh CancelableCallback not linked to any pending work, since nothing remains to
        // cancel.
        return CancelableCallback()
    }

    abstract fun stop()
    abstract fun release()
    abstract fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?)
    /**
     * Default ignores speakerChannel and forwards with channelCount 1, so per-speaker input
     * reaches the single-buffer overload as one channel unless a subclass overrides this.
     */
    open fun pushAudio(data: ByteArray, speakerChannel: SpeakerChannel, extraChunk: ByteArray?) {
        pushAudio(data, 1, extraChunk)
    }

    open fun currentRuntimeState(): TmkTranslationChannelStateSnapshot {
        // Prefers the dispatcher's live snapshot; otherwise it builds a new IDLE snapshot with
        // reason NONE on every call.
        return stateMachine?.getCurrentSnapshot() ?: TmkTranslationChannelStateSnapshot(
            TmkTranslationChannelState.IDLE,
            TmkTranslationChannelStateReason.NONE,
        )
    }

    fun updateRuntimeState(
        state: TmkTranslationChannelState,
        reason: TmkTranslationChannelStateReason,
        errorCode: Int? = null,
        message: String = "",
        isRecoverable: Boolean = true,
    ) {
        // Passes this engine as the source of the change. Non-error transitions keep the defaults
        // of null code and empty message. isRecoverable is forwarded to the dispatcher unchanged.
        stateMachine?.updateState(
            this,
            state,
            reason,
            errorCode,
            message,
            isRecoverable,
        )
    }

    /**
     * Default fails immediately on the calling thread. The cancelable is not consulted and
     * onSuccess is never called.
     */
    open fun updateScenario(
        scenario: TmkRoomScenario,
        cancelable: Cancelable,
        onSuccess: () -> Unit,
        onError: (code: Int, message: String) -> Unit,
    ) {
        onError(
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            StringDecryptor.impl.decrypt(
                byteArrayOf(
                    90, 114, 53, -23, 113, -86, 103, -71,
                    41, 100, 32, -29, 113, -84, 107, -10,
                    96, 98, 112, -23, 127, -84, 46, -91,
                    124, 97, 32, -24, 98, -84, 107, -78,
                    41, 115, 41, -89, 115, -83, 124, -92,
                    108, 127, 36, -89, 117, -74, 105, -65,
                    103, 116,
                ),
                byteArrayOf(9, 17, 80, -121, 16, -40, 14, -42),
            ),
        )
    }

    /**
     * Same synchronous failure as updateScenario: the cancelable is ignored and onSuccess is never
     * invoked.
     */
    open fun updateTranslateMode(
        mode: TmkTranslateDeliveryMode,
        cancelable: Cancelable,
        onSuccess: () -> Unit,
        onError: (code: Int, message: String) -> Unit,
    ) {
        onError(
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            StringDecryptor.impl.decrypt(
                byteArrayOf(
                    10, -52, -90, 67, 38, -64, 76, 51,
                    59, -98, -86, 66, 49, -55, 13, 50,
                    46, -38, -90, 89, 48, -116, 68, 52,
                    126, -48, -88, 89, 117, -33, 88, 55,
                    46, -47, -75, 89, 48, -56, 13, 37,
                    39, -98, -92, 88, 39, -34, 72, 41,
                    42, -98, -94, 67, 50, -59, 67, 34,
                ),
                byteArrayOf(94, -66, -57, 45, 85, -84, 45, 71),
            ),
        )
    }

    /**
     * Unlike the other defaults, the failure is posted to the main thread. If the cancelable is
     * canceled before the post runs, the callback receives nothing at all.
     */
    open fun updateSpeaker(
        speakers: List<TmkSpeaker>,
        cancelable: Cancelable,
        callback: ActionCallback,
    ) {
        postToMainThread(cancelable) {
            reportSpeakerError(callback)
        }
    }

    /**
     * Both locale lists are ignored; the error is delivered synchronously and the cancelable plays
     * no part.
     */
    open fun updateRoomLocale(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        cancelable: Cancelable,
        onSuccess: () -> Unit,
        onError: (code: Int, message: String) -> Unit,
    ) {
        onError(
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            StringDecryptor.impl.decrypt(
                byteArrayOf(
                    -33, 110, -44, 59, -103, -113, 62, -87,
                    -20, 109, -34, 118, -52, -109, 53, -85,
                    -7, 100, -101, 63, -54, -61, 62, -92,
                    -31, 120, -101, 37, -52, -109, 33, -91,
                    -1, 117, -34, 50, -103, -127, 40, -22,
                    -30, 111, -41, 63, -41, -122, 113, -81,
                    -29, 102, -46, 56, -36, -112,
                ),
                byteArrayOf(-115, 1, -69, 86, -71, -29, 81, -54),
            ),
        )
    }

    companion object {
        /**
         * Builds the exception with a null cause and hands its own errorCode to onError, so the
         * code and the exception always agree.
         */
        private fun reportSpeakerError(callback: ActionCallback) {
            val exception = TmkTranslationException.wrap(
                ErrorCodes.ENGINE_NOT_SUPPORTED,
                StringDecryptor.impl.decrypt(
                    byteArrayOf(
                        -14, 58, -94, -100, 6, 90, 112, 125,
                        -44, 33, -73, -121, 13, 81, 36, 57,
                        -34, 42, -93, -50, 13, 91, 112, 125,
                        -62, 58, -96, -98, 12, 70, 112, 125,
                        -62, 63, -75, -113, 8, 81, 118, 125,
                        -60, 63, -76, -113, 23, 81,
                    ),
                    byteArrayOf(-79, 79, -48, -18, 99, 52, 4, 93),
                ),
                null,
            )
            callback.onError(
                exception.errorCode,
                exception,
            )
        }

        private fun runIfNotCanceled(cancelable: Cancelable, action: () -> Unit) {
            // Cancellation is checked when the posted action runs, not when it is queued. A cancel
            // that arrives between the post and its execution therefore still suppresses the
            // action.
            if (!cancelable.isCanceled()) {
                action()
            }
        }

        fun postToMainThread(cancelable: Cancelable, action: () -> Unit) {
            // A new Handler bound to the main Looper is created per call. The action always runs
            // asynchronously, even when the caller is already on the main thread, and the posted
            // runnable is never removed, only skipped.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                runIfNotCanceled(cancelable, action)
            }
        }
    }
}
