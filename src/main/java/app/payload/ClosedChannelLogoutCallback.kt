/*
 * Adapts the logout result of a closed room's RTM client into coroutine work on the owning
 * DialogClient's scope. Each outcome first writes a diagnostic record through SdkDiagnosisManager,
 * then launches forgetLoggedOutChannel with the stored channel and attempt, so the follow-up is
 * handed to that scope's coroutine machinery.
 */
package app.payload

import app.crypto2.StringFogHolder
import app.result.Channel
import app.result.ChannelResultCallback
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import kotlinx.coroutines.launch

internal class ClosedChannelLogoutCallback(
    private val owner: DialogClient,
    private val channel: Channel,
    private val attempt: Int,
) : ChannelResultCallback {
    override fun onSuccess() {
        SdkDiagnosisManager.d(
            StringFogHolder.impl.decrypt(
                byteArrayOf(113, -106, -22, -28, -104, -117, 73, -9),
                byteArrayOf(61, -1, -124, -125, -37, -22, 58, -125),
            ),
            StringFogHolder.impl.decrypt(
                byteArrayOf(-68, -100, 72, 45, 53, -121, 1, 101, -91, -112, 76, 39, 51, -128),
                byteArrayOf(-48, -13, 47, 66, 64, -13, 33, 22),
            )
        )
        owner.scope.launch {
            forgetLoggedOutChannel(channel, attempt)
        }
    }

    /**
     * The error text goes nowhere further; forgetLoggedOutChannel receives only the channel and
     * attempt.
     */
    override fun onFailure(error: String) {
        SdkDiagnosisManager.d(
            StringFogHolder.impl.decrypt(
                byteArrayOf(-45, 33, 47, -120, -30, 95, 120, 100),
                byteArrayOf(-97, 72, 65, -17, -95, 62, 11, 16),
            ),
            StringFogHolder.impl.decrypt(
                byteArrayOf(-121, 96, -6, -93, 62, -62, 70, -109, -118, 102, -15, -71, 57, -45),
                byteArrayOf(-21, 15, -99, -52, 75, -74, 102, -11),
            )
        )
        owner.scope.launch {
            forgetLoggedOutChannel(channel, attempt)
        }
    }
}
