/*
 * Builds per-speaker voice settings from the session config and runs CreateOneToOneDialogCall with
 * them, bounded by the TimeoutConfig timeout. Failures take one of two paths. A timeout reports an
 * error through the channel's dialog client and fails pending work with code 2001107. A
 * cancellation of the caller propagates. Any other failure dispatches a fatal FAILED/ENGINE_ERROR
 * state and fails pending work with code 2001104.
 */
package app.translation.channel

import app.catalog.TimeoutConfig
import app.crypto2.StringFogHolder
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class CreateOneToOneDialogTask(private val session: TranslationChannelEngine) {

    suspend fun execute() {
        // Each speaker maps to one VoiceSetting, with its channel value as channel and its gender
        // value as gender, sound control on and volume fixed at 1.0. An empty speaker list yields
        // null, not an empty list.
        val voiceSettings = session.config.speakers
            .map { speaker ->
                CreateDialogReq.VoiceSetting(
                    channel = speaker.channel.value,
                    voice = CreateDialogReq.VoiceSetting.Command(
                        gender = speaker.gender.value,
                        soundCtrl = true,
                        volume = 1.0f,
                    ),
                )
            }
            .ifEmpty { null }
        // withTimeout throws TimeoutCancellationException when the time runs out, and runCatching
        // turns that, or any other throwable from the task, into a failure; only a cancellation of
        // the caller propagates.
        runCatching {
            withTimeout(TimeoutConfig.timeoutMillis) { CreateOneToOneDialogCall(session, voiceSettings).execute() }
        }.onFailure { error ->
            when (error) {
                is TimeoutCancellationException -> {
                    // If dialogClient is null, the report is skipped, but pending work is
                    // still flushed on the next step.
                    session.dialogClient?.notifyTimeout(
                        StringFogHolder.fog.decrypt(
                            byteArrayOf(
                                -97, 15, 26, -13, 30, -110, -99, 1, -110, 17, 22, -4, 15, -41, -46, 0,
                                -103, 80, 11, -3, 71, -104, -45, 11, -36, 25, 22, -13, 6, -104, -38,
                            ),
                            byteArrayOf(-4, 125, 127, -110, 106, -9, -67, 110),
                        )
                    )
                    session.deliverPendingError(
                        ErrorCodes.NETWORK_UNAVAILABLE,
                        StringFogHolder.fog.decrypt(
                            byteArrayOf(
                                104, -107, 79, -22, -66, 3, 119, -93, 101, -117, 67, -27, -81, 70, 56, -94,
                                110, -54, 94, -28, -25, 9, 57, -87, 43, -125, 67, -22, -90, 9, 48, -20,
                                127, -114, 71, -18, -91, 19, 35,
                            ),
                            byteArrayOf(11, -25, 42, -117, -54, 102, 87, -52),
                        ),
                    )
                }
                // The caller was cancelled, for example the session closed: not an engine error.
                is CancellationException -> throw error
                else -> {
                    // The fixed decrypted text is used only when the error has no message, and the
                    // same text goes to both the state dispatch and the pending flush.
                    val message = error.message ?: StringFogHolder.fog.decrypt(
                        byteArrayOf(
                            -61, -38, 20, 43, 70, 67, -123, -98, -50, -60, 24, 36, 87, 6, -54, -97,
                            -59, -123, 5, 37, 31, 73, -53, -108, -128, -52, 24, 43, 94, 73, -62, -47,
                            -58, -55, 24, 38, 87, 66,
                        ),
                        byteArrayOf(-96, -88, 113, 74, 50, 38, -91, -15),
                    )
                    // Not recoverable here; the timeout path only reports
                    // an error without changing the channel state.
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
    }
}
