/*
 * Receives the result of a channel logout and only writes diagnostics: success is logged at debug
 * level with a decoded tag and message, and failure is logged as a warning that carries the
 * failure message.
 */
package app.payload

import app.crypto2.StringFogHolder
import app.result.ChannelResultCallback
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

class LogoutCallback : ChannelResultCallback {
    override fun onSuccess() {
        val fog = StringFogHolder.IMPL
        SdkDiagnosisManager.d(
            fog.decrypt(
                byteArrayOf(-112, -38, -32, -126, 15, -75, 77, 95),
                byteArrayOf(-36, -77, -114, -27, 76, -44, 62, 43)
            ),
            fog.decrypt(
                byteArrayOf(
                    -115, 19, 98, -18, -110, 37, -57, 65, -77, 71, 111, -19,
                    -112, 106, -32, 97, -34, 20, 118, -31, -108, 96, -26, 102
                ),
                byteArrayOf(-2, 103, 3, -126, -9, 5, -107, 21)
            )
        )
    }
    /**
     * Failure is only logged and not rethrown, so a failed logout leaves nothing for the caller to
     * handle.
     */
    override fun onFailure(message: String) {
        val fog = StringFogHolder.IMPL
        SdkDiagnosisManager.w(
            fog.decrypt(byteArrayOf(), byteArrayOf(73, 116, 22, 4, -106, 8, -1, -34)),
            "stale RTM logout failure $message"
        )
    }
}
