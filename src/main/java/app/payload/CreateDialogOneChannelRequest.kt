/*
 * Invoking this runs one CreateDialogOneChannel request through the client's
 * roomApiClient.executeWithRetry and returns its result, as CreateDialogRequest does for
 * CreateDialog.
 */
package app.payload

import app.net.CreateDialogOneChannel
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq

internal class CreateDialogOneChannelRequest(
    private val owner: DialogClient,
    private val request: CreateDialogOneChannelReq,
) {
    suspend operator fun invoke(): Any? {
        return owner.roomApiClient.executeWithRetry(
            CreateDialogOneChannel(owner.roomApiClient, request)
        )
    }
}
