/*
 * Runs the room dialog dispatch under the WebSocket connect timeout and turns its outcome into at
 * most one ChannelCallback call posted to the session's main handler. A Boolean result selects
 * success or a create-failed error, and a thrown exception becomes an error whose code depends on
 * whether the timeout fired. The cancel token is checked only after the work ends, so a canceled
 * operation gets no callback.
 */
package app.translation.channel

import app.cancel.CancelableCallback
import app.crypto2.StringFogHolder
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import app.catalog.TimeoutConfig

class RoomDialogTimeoutTask(
    private val session: TranslationChannelEngine,
    private val response: TmkTranslationRoomDialogResponse,
    private val cancelToken: CancelableCallback,
    private val callback: ChannelCallback
) {

    companion object {
        private fun notifySuccess(callback: ChannelCallback) {
            callback.onSuccess()
        }

        private fun notifyCreateRoomDialogFailed(callback: ChannelCallback) {
            // Reports a dispatch that finished but returned false, reusing the 2001104 code of
            // non-timeout exceptions.
            callback.onError(
                2001104,
                StringFogHolder.impl.decrypt(
                    byteArrayOf(
                        -57, -114, -89, 4, -68, -56, 21, 16, -35, -128, -68, 15, -8, -104, 8, 27, -56, -52,
                        -70, 5, -79, -41, 9, 16, -115, -109, -95, 5, -15, -104, 1, 20, -60, -115, -85, 14
                    ),
                    byteArrayOf(-83, -31, -50, 106, -100, -72, 103, 117)
                )
            )
        }

        private fun notifyError(callback: ChannelCallback, code: Int, error: Throwable) {
            // Falls back to a fixed decrypted text when the throwable has no message, so onError
            // always gets a non-null message.
            val message = error.message ?: StringFogHolder.impl.decrypt(
                byteArrayOf(
                    -113, 15, -8, -125, -83, -4, 29, -77, -107, 1, -29, -120, -23, -84, 0, -72, -128, 77,
                    -27, -126, -96, -29, 1, -77, -59, 18, -2, -126, -32, -84, 9, -73, -116, 12, -12, -119
                ),
                byteArrayOf(-27, 96, -111, -19, -115, -116, 111, -42)
            )
            callback.onError(code, message)
        }
    }

    /**
     * Runs the room dialog setup under a timeout and reports the outcome on the main thread,
     * unless the operation was canceled meanwhile.
     */
    suspend fun execute() {
        val timeoutMs = TimeoutConfig.WS_CONNECT_TIMEOUT_MS
        // runCatching captures the timeout and any dispatch exception, so execute does not rethrow
        // them to its caller.
        val res = runCatching {
            withTimeout(timeoutMs) {
                RetryDispatchAction.run(session, response)
            }
        }

        if (res.isSuccess) {
            val ok = res.getOrThrow()
            if (!cancelToken.canceled.get()) {
                if (ok) {
                    // The ready flag and locale reconciliation are applied before the success
                    // callback is queued, so the callback runs with the session already marked
                    // ready.
                    session.ready.set(true)
                    session.reconcileRoomLocales(response)
                    session.mainHandler.post { notifySuccess(callback) }
                } else {
                    session.mainHandler.post { notifyCreateRoomDialogFailed(callback) }
                }
            }
        }

        val err = res.exceptionOrNull()
        if (err != null && !cancelToken.canceled.get()) {
            // Hitting the timeout yields 2001107; any other exception yields 2001104.
            val code = if (err is TimeoutCancellationException) 2001107 else 2001104
            session.mainHandler.post { notifyError(callback, code, err) }
        }
    }
}
