/*
 * Handles the outcome of a channel join for a DialogClient, but acts only while the owner is open
 * and this result still belongs to the current attempt and channel. On success it logs the join
 * and subscribes to the channel's messages through the wrapped RTM client. The subscribe outcome
 * goes to a SubscribeCallback built from the same owner, attempt, channel and name. On failure it
 * maps the error text to a channel-state reason, reports it through the owner and fails the
 * owner's pending login result.
 */
package app.payload

import app.crypto2.StringFogHolder
import app.diagnosis.RtmClientWrapper
import app.diagnosis.RtmResultCallback
import app.payload.DialogClient.SessionStage
import app.result.Channel
import app.result.ChannelResultCallback
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelStateReason
import io.agora.rtm.SubscribeOptions
import kotlin.jvm.internal.Ref

/**
 * attempt holds the attempt number captured when the join began; once DialogClient.attemptCounter
 * moves past it, this callback only logs.
 */
class ChannelJoinCallback(
    private val owner: DialogClient,
    private val attempt: Ref.IntRef,
    private val channel: Channel,
    private val channelName: String
) : ChannelResultCallback {
    override fun onSuccess() {
        // Results of stale attempts or of a replaced channel are only logged
        if (!owner.isClosed && !owner.isDisposed && DialogClient.attemptCounter.get() == attempt.element && DialogClient.currentChannel === channel) {
            SdkDiagnosisManager.d(
                StringFogHolder.instance.decrypt(
                    byteArrayOf(56, -39, -73, -36, -31, -49, -101, 101),
                    byteArrayOf(116, -80, -39, -69, -94, -82, -24, 17)
                ),
                StringFogHolder.instance.decrypt(byteArrayOf(), byteArrayOf())
            )
            owner.log(SessionStage.CHANNEL_JOIN, "channel=$channelName")
            // The subscribe callback gets the same attempt and channel, so its own results face
            // the same staleness check.
            val callback = SubscribeCallback(owner, attempt, channel, channelName)
            (channel as RtmClientWrapper).rtmClient?.let { client ->
                val options = SubscribeOptions().apply {
                    // Asks the subscription to deliver message events for the channel.
                    setWithMessage(true)
                }
                client.subscribe(channelName, options, RtmResultCallback(callback))
            } ?: callback.onFailure(
                StringFogHolder.instance.decrypt(
                    byteArrayOf(),
                    byteArrayOf(-9, -26, -19, -78, -19, 78, 52, 109)
                )
            )
        } else {
            // Stale or post-close success: only a warning is logged, and no subscribe is started.
            SdkDiagnosisManager.w(
                StringFogHolder.instance.decrypt(
                    byteArrayOf(-99, 52, 68, 11, -60, 12, -5, 24),
                    byteArrayOf(-47, 93, 42, 108, -121, 109, -120, 108)
                ),
                StringFogHolder.instance.decrypt(
                    byteArrayOf(
                        31, 106, -79, -109, -119, -18, -13, 70, 34, 64, -1, -112, -108, -20,
                        -70, 122, 86, 126, -86, -97, -104, -18, -96, 103, 86, 107, -83, -109,
                        -106, -85, -96, 96, 23, 97, -70, -36, -104, -25, -70, 113, 24, 121
                    ),
                    byteArrayOf(118, 13, -33, -4, -5, -117, -45, 20)
                )
            )
        }
    }

    override fun onFailure(errorInfo: String) {
        if (!owner.isClosed && !owner.isDisposed && DialogClient.attemptCounter.get() == attempt.element && DialogClient.currentChannel === channel) {
            SdkDiagnosisManager.d(
                StringFogHolder.instance.decrypt(
                    byteArrayOf(),
                    byteArrayOf(-91, 80, 18, -97, 58, -76, -124, 16)
                ),
                StringFogHolder.instance.decrypt(
                    byteArrayOf(),
                    byteArrayOf(14, 78, 83, -34, 102, -20, 19, 62)
                )
            )
            // The prefix appears in both the reported message and the exception, e.g. errorInfo
            // "timeout" gives "rtm login failure timeout".
            val message = "rtm login failure $errorInfo"
            // Matching ignores case and runs over the whole message; either of two fixed
            // substrings selects SESSION_EXPIRED, anything else MESSAGE_CHANNEL_FAILURE.
            val reason = when {
                message.contains(
                    StringFogHolder.instance.decrypt(byteArrayOf(), byteArrayOf(100, 63, -52, -60, -128, 15, 37, -99)),
                    true
                ) -> TmkTranslationChannelStateReason.SESSION_EXPIRED
                message.contains(
                    StringFogHolder.instance.decrypt(byteArrayOf(), byteArrayOf(67, -92, 6, 123, 86, 105, 5, -85)),
                    true
                ) -> TmkTranslationChannelStateReason.SESSION_EXPIRED
                else -> TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE
            }
            // The error code follows the reason: ErrorCodes.SESSION_EXPIRED for expired sessions,
            // otherwise the fixed code 2003004.
            owner.reportChannelFailure(
                reason,
                if (reason == TmkTranslationChannelStateReason.SESSION_EXPIRED) ErrorCodes.SESSION_EXPIRED else 2003004,
                message
            )
            val err = Exception("rtm login failure $errorInfo")
            // Completes the login result only if it is still open, so an earlier success or
            // failure stays unchanged.
            if (!owner.loginResult.isCompleted) {
                owner.loginResult.completeExceptionally(err)
            }
        } else {
            // Stale or post-close failure: only a warning is logged, with no report and no change
            // to the login result.
            SdkDiagnosisManager.w(
                StringFogHolder.instance.decrypt(
                    byteArrayOf(),
                    byteArrayOf(34, -21, 117, -23, -49, 5, 125, 72)
                ),
                StringFogHolder.instance.decrypt(
                    byteArrayOf(
                        65, 52, 31, 106, 44, -100, 60, -62, 124, 30, 81, 105, 49, -98,
                        117, -2, 8, 53, 16, 108, 50, -116, 110, -11, 8, 53, 3, 106,
                        51, -39, 111, -28, 73, 63, 20, 37, 61, -107, 117, -11, 70, 39
                    ),
                    byteArrayOf(40, 83, 113, 5, 94, -7, 28, -112)
                )
            )
        }
    }
}
