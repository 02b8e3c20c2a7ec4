/*
 * Suspending job whose run asks DialogClient to prepare the room named by CreateDialogRes.
 */
package app.payload

import co.rendania.sdk.lingcast.net.model.CreateDialogRes

internal class CreateDialogJobS(
    private val repository: DialogClient,
    private val dialogRes: CreateDialogRes,
) {
    suspend fun run() {
        repository.prepareRoom(dialogRes.roomNo)
    }
}
