/*
 * Creates a dialog for the session's engine under a timeout and turns any failure into engine
 * state and a pending error. run builds an optional voice setting, calls CreateDialogCall inside
 * withTimeout, and handles failures in three ways. A timeout notifies the dialog client and
 * delivers NETWORK_UNAVAILABLE. Other cancellations propagate. Any other error marks the channel
 * FAILED and non-recoverable, then delivers CHANNEL_CREATION_FAILED.
 */
package app.translation.channel

import app.catalog.TimeoutConfig
import app.crypto2.StringFogHolder
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class CreateDialogTask(
    private val session: TranslationChannelEngine,
) {

    suspend fun run() {
        // Only the first speaker on the LEFT channel is used; with none, voiceSetting is null and
        // null is passed to CreateDialogCall.
        val voiceSetting = session.config.speakers
            .firstOrNull { it.channel == SpeakerChannel.LEFT }
            ?.let { CreateDialogReq.VoiceSetting.Command(it.gender.value) }

        // runCatching also catches cancellation, so the failure handler has to tell timeouts and
        // cancellations apart itself.
        runCatching {
            withTimeout(TimeoutConfig.timeoutMillis) {
                CreateDialogCall(session, voiceSetting).invoke()
            }
        }.onFailure { error ->
            if (error is TimeoutCancellationException) {
                // The timeout check comes first because TimeoutCancellationException is itself a
                // CancellationException and would otherwise be rethrown below; with no
                // dialogClient the notification is skipped.
                session.dialogClient?.notifyTimeout(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(-11, 10, 71, 90, 24, 18, 70, 18, -8, 20, 75, 85, 9, 87, 10, 20, -27, 12, 71, 85, 76, 19, 15, 28, -6, 23, 69),
                        byteArrayOf(-106, 120, 34, 59, 108, 119, 102, 125),
                    )
                )
                session.deliverPendingError(
                    ErrorCodes.NETWORK_UNAVAILABLE,
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(-12, 4, -18, -126, -42, -125, 22, 105, -7, 26, -30, -115, -57, -58, 90, 111, -28, 2, -18, -115, -126, -126, 95, 103, -5, 25, -20, -61, -42, -113, 91, 99, -8, 3, -1),
                        byteArrayOf(-105, 118, -117, -29, -94, -26, 54, 6),
                    ),
                )
                // This returns from the lambda only, so run completes normally after a timeout
                // instead of throwing.
                return@onFailure
            }
            // The caller was cancelled, for example the channel was released: not an engine error.
            if (error is CancellationException) throw error

            // A fixed decrypted message is used when the error carries no message of its own.
            val message = error.message ?: StringFogHolder.impl.decrypt(
                byteArrayOf(-106, -89, 2, -90, 80, -53, -115, -14, -101, -71, 14, -87, 65, -114, -63, -12, -122, -95, 2, -87, 4, -54, -60, -4, -103, -70, 0, -25, 66, -49, -60, -15, -112, -79),
                byteArrayOf(-11, -43, 103, -57, 36, -82, -83, -99),
            )
            session.updateRuntimeState(
                state = TmkTranslationChannelState.FAILED,
                reason = TmkTranslationChannelStateReason.ENGINE_ERROR,
                errorCode = ErrorCodes.CHANNEL_CREATION_FAILED,
                message = message,
                isRecoverable = false,
            )
            session.deliverPendingError(ErrorCodes.CHANNEL_CREATION_FAILED, message)
        }
    }
}
