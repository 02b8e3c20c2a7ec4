/*
 * Handles the outcome of a channel subscribe for one DialogClient connection attempt. Each
 * callback first checks that the client is still open and that the attempt number and channel it
 * captured are still the current ones. A stale callback is only logged as a warning. A current one
 * logs, records the stage or reports the failure, and then settles owner.subscribeResult so that
 * code waiting on the subscribe can resume.
 */
package app.payload

import app.crypto2.StringFogHolder
import app.result.Channel
import app.result.ChannelResultCallback
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.model.TmkTranslationChannelStateReason
import kotlin.jvm.internal.Ref

/**
 * expectedChannel is compared by reference, so an equal but different Channel instance still
 * counts as superseded. attempt is read when the callback runs, and a mismatch such as captured 3
 * against a counter of 4 marks the callback as stale.
 */
class SubscribeCallback(
    val owner: DialogClient,
    val attempt: Ref.IntRef,
    val expectedChannel: Channel,
    val channelId: String
) : ChannelResultCallback {
    override fun onSuccess() {
        val fog = StringFogHolder.IMPL
        // Callbacks from a released or superseded client are only logged.
        if (owner.isDisposed || owner.isClosed || DialogClient.attemptCounter.get() != attempt.element || DialogClient.currentChannel !== expectedChannel) {
            SdkDiagnosisManager.w(
                fog.decrypt(
                    byteArrayOf(118, 14, -123, 114, 62, 34, 90, 17),
                    byteArrayOf(58, 103, -21, 21, 125, 67, 41, 101)
                ),
                fog.decrypt(
                    byteArrayOf(
                        36, 122, 18, -5, 14, 24, 10, -12, 25, 80, 92, -25, 9, 31, 89, -59,
                        63, 116, 30, -15, 92, 14, 95, -59, 46, 120, 15, -25, 92, 27, 88, -55,
                        32, 61, 15, -32, 29, 17, 79, -122, 46, 113, 21, -15, 18, 9
                    ),
                    byteArrayOf(77, 29, 124, -108, 124, 125, 42, -90)
                )
            )
            return
        }
        SdkDiagnosisManager.d(
            fog.decrypt(
                byteArrayOf(94, 67, -26, 16, 8, 91, -82, -56),
                byteArrayOf(18, 42, -120, 119, 75, 58, -35, -68)
            ),
            fog.decrypt(byteArrayOf(), byteArrayOf())
        )
        // The stage is recorded before subscribeResult is completed, so the log shows it before
        // any waiter resumes.
        owner.log(DialogClient.SessionStage.SUBSCRIBED, "channel=$channelId")
        // The guard keeps the first outcome if the result has already been settled.
        if (!owner.subscribeResult.isCompleted) owner.subscribeResult.complete(Unit)
    }

    override fun onFailure(message: String) {
        val fog = StringFogHolder.IMPL
        // The stale check is the same one used in onSuccess, so late failures from an old attempt
        // never report a channel failure.
        if (owner.isDisposed || owner.isClosed || DialogClient.attemptCounter.get() != attempt.element || DialogClient.currentChannel !== expectedChannel) {
            SdkDiagnosisManager.w(
                fog.decrypt(byteArrayOf(), byteArrayOf(98, -87, 92, -70, 63, -26, -58, 72)),
                "ignore RTM subscribe failure from stale client message=$message"
            )
            return
        }
        SdkDiagnosisManager.d(
            fog.decrypt(byteArrayOf(), byteArrayOf(95, 115, 41, 58, -22, 36, -120, 2)),
            fog.decrypt(byteArrayOf(), byteArrayOf(30, 108, -82, -64, 14, 13, 91, 61))
        )
        // The failure is reported with code 2003004 before the result is completed exceptionally,
        // so the channel failure is recorded before the waiter sees the exception.
        owner.reportChannelFailure(
            TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE,
            2003004,
            "rtm subscribe failure $message"
        )
        // The exception message repeats the reported text, so the caller and the report carry the
        // same description.
        if (!owner.subscribeResult.isCompleted) owner.subscribeResult.completeExceptionally(Exception("rtm subscribe failure $message"))
    }
}
