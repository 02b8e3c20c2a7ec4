/*
 * Sends a room dialog response through the session with a time limit and reports the outcome to a
 * ChannelCallback through the session's main handler. start must be called from a coroutine. Its
 * result is dropped if the join token was canceled before the send finished.
 */
package app.translation.channel

import app.cancel.CancelableCallback
import app.catalog.TimeoutConfig
import app.crypto2.StringFogHolder
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * 带超时发送房间对话请求，并在主线程回调结果。
 */
internal class RoomJoinTimeoutJob(
    private val session: TranslationChannelEngine,
    private val response: TmkTranslationRoomDialogResponse,
    private val joinToken: CancelableCallback,
    private val callback: ChannelCallback
) {
    suspend fun start() {
        // runCatching turns the timeout and any exception from send into a failure result, so
        // start does not throw it.
        val result = runCatching {
            withTimeout(TimeoutConfig.timeoutMillis) {
                // No dialog client counts as failure.
                sendRoomDialog(session, response)
            }
        }
        
        result.onSuccess { success ->
            if (!joinToken.isCanceled()) {
                if (success) {
                    // connected is set and the locale reconciled before the success callback is
                    // posted, so the callback sees a connected session.
                    session.connected.set(true)
                    session.reconcileLocale(response)
                    session.mainHandler.post { notifySuccess(callback) }
                } else {
                    session.mainHandler.post { notifyFailure(callback) }
                }
            }
        }.onFailure { e ->
            if (!joinToken.isCanceled()) {
                // Going past TimeoutConfig.timeoutMillis yields 2001107. Any other exception yields
                // 2001104, the same code used when send returns false.
                val errorCode = if (e is TimeoutCancellationException) {
                    ErrorCodes.NETWORK_UNAVAILABLE
                } else {
                    ErrorCodes.CHANNEL_CREATION_FAILED
                }
                session.mainHandler.post { notifyError(callback, errorCode, e) }
            }
        }
    }

    private fun notifySuccess(callback: ChannelCallback) {
        callback.onSuccess()
    }

    private fun notifyFailure(callback: ChannelCallback) {
        callback.onError(
            ErrorCodes.CHANNEL_CREATION_FAILED,
            StringFogHolder.impl.decrypt(
                byteArrayOf(
                    51, -59, 3, 124, -91, -54, -9, -104, 41, -53, 24, 119, -31, -102, -23, -108,
                    42, -34, 15, 124, -91, -56, -22, -110, 52, -118, 12, 115, -20, -42, -32, -103
                ),
                byteArrayOf(89, -86, 106, 18, -123, -70, -123, -3)
            )
        )
    }

    /**
     * Falls back to a fixed message when the exception has none.
     */
    private fun notifyError(callback: ChannelCallback, code: Int, e: Throwable) {
        callback.onError(
            code,
            e.message ?: StringFogHolder.impl.decrypt(
                byteArrayOf(
                    -114, 63, -11, -56, -72, 23, 15, -86, -108, 49, -18, -61, -4, 71, 17, -90,
                    -105, 36, -7, -56, -72, 21, 18, -96, -119, 112, -6, -57, -15, 11, 24, -85
                ),
                byteArrayOf(-28, 80, -100, -90, -104, 103, 125, -49)
            )
        )
    }
}
