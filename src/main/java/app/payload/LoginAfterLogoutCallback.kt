/*
 * Result callback for the logout of an earlier room's RTM client: whichever way the result goes, it
 * logs a debug message and hands control back to DialogClient.loginChannel with the same channel
 * and attempt.
 */
package app.payload

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import app.crypto2.StringFogHolder
import app.result.Channel
import app.result.ChannelResultCallback

internal class LoginAfterLogoutCallback(
    private val owner: DialogClient,
    private val channel: Channel,
    private val attempt: Int,
) : ChannelResultCallback {
    override fun onSuccess() {
        SdkDiagnosisManager.d(
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(42, 107, -87, 7, -15, 104, -33, 71),
                byteArrayOf(102, 2, -57, 96, -78, 9, -84, 51)
            ),
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(-63, -69, 124, -123, 42, 19, -125, 85, -35, -73, 106, -48, 59, 21, -125, 68, -47, -90, 124),
                byteArrayOf(-76, -43, 15, -16, 72, 96, -32, 39)
            )
        )
        // Passes attempt unchanged; this callback keeps no counter of its own.
        owner.loginChannel(channel, attempt)
    }

    /**
     * The failure message is neither logged nor forwarded; only the fixed debug text is written.
     */
    override fun onFailure(message: String) {
        SdkDiagnosisManager.d(
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(-93, 23, -123, -36, 16, -44, -112, -15),
                byteArrayOf(-17, 126, -21, -69, 83, -75, -29, -123)
            ),
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(-56, -61, 21, 83, 38, -87, 5, 47, -44, -49, 3, 6, 34, -69, 15, 49, -56, -33, 3),
                byteArrayOf(-67, -83, 102, 38, 68, -38, 102, 93)
            )
        )
        // Same call as on success, so both outcomes lead into the same retry path.
        owner.loginChannel(channel, attempt)
    }
}
