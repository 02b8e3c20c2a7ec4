/*
 * Completes a room's preparation once DialogClient.awaitLogin settles, which happens when either
 * loginResult or subscribeResult finishes first. On success it logs, tells the listener start,
 * logged-in and ready in that order, marks the message channel connected, then answers
 * engineCallback and releases it. On failure it reports onError and a fatal error. Both outcomes
 * are dropped if the client was closed or disposed while waiting.
 */
package app.payload

import app.channel.ChannelKind
import app.channel.ChannelStatus
import app.crypto2.StringFogHolder
import app.payload.DialogClient.SessionStage
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.model.TmkTranslationChannelStateReason

class AwaitLoginJob(private val owner: DialogClient) {
    suspend fun run() {
        owner.awaitLogin()
            .onSuccess {
                // onSuccess is inline, so this return leaves run and no listener or callback is
                // told.
                if (owner.isClosed || owner.isDisposed) return
                owner.log(
                    SessionStage.LOGIN,
                    StringFogHolder.instance.decrypt(
                        byteArrayOf(65, -115, -99, -78, -23, -109, -112, -68, 65, -115, -109, -78, -6, -104, -107, -8, 74),
                        byteArrayOf(51, -7, -2, -110, -120, -3, -12, -100)
                    )
                )
                SdkDiagnosisManager.d(
                    StringFogHolder.instance.decrypt(byteArrayOf(), byteArrayOf()),
                    StringFogHolder.instance.decrypt(
                        byteArrayOf(
                            -21, 82, 38, -71, 115, -79, -55, -30, -7, 88, 46, -52, 80, -128,
                            -50, -59, -38, 79, 31, -97, 108, -101, -2, -45, -35, 104, 24, -52,
                            89, -100, -14, -35, -104, 114, 5, -123, 75, -68, -23, -35, -106, 117,
                            4, -104, 86, -120, -28, -30, -35, 122, 15, -107, 112, -128, -38, -36,
                            -41, 121, 10, -128, 109, -117, -4, -44, -63, 59, 9, -98, 94, -128,
                            -2, -40
                        ),
                        byteArrayOf(-72, 27, 107, -20, 63, -18, -99, -80)
                    )
                )
                owner.eventListener?.onStart()
                owner.eventListener?.onLoggedIn()
                owner.eventListener?.onReady()
                // updateChannelState reports RUNNING only if the media channel is CONNECTED as
                // well; otherwise it reports STARTING.
                owner.updateChannelState(
                    ChannelKind.MESSAGE,
                    ChannelStatus.CONNECTED,
                    TmkTranslationChannelStateReason.STARTED,
                    message = StringFogHolder.instance.decrypt(
                        byteArrayOf(1, 41, 91, -4, 103, 22, -65, 75, 1, 41, 85, -4, 116, 29, -70, 15, 10),
                        byteArrayOf(115, 93, 56, -36, 6, 120, -37, 107)
                    )
                )
                owner.engineCallback?.onSuccess()
                // The callback is cleared after its one answer, so a later handleError cannot
                // reach this room's callback.
                owner.release()
            }.onFailure {
                if (owner.isClosed || owner.isDisposed) return
                owner.eventListener?.onError()
                // Because the error is fatal, the TTS channels are released and media is marked
                // DISCONNECTED before engineCallback hears code 2003004.
                owner.handleError(it, true)
                owner.release()
            }
    }
}
