/*
 * Invoking this runs one CreateDialog request through the owner's roomApiClient.executeWithRetry
 * and returns its result.
 */
package app.payload

import app.net.CreateDialog
import co.rendania.sdk.lingcast.net.model.CreateDialogReq

internal class CreateDialogRequest(
    private val owner: DialogClient,
    private val request: CreateDialogReq,
) {
    suspend operator fun invoke(): Any? {
        return owner.roomApiClient.executeWithRetry(
            CreateDialog(owner.roomApiClient, request)
        )
    }
}
