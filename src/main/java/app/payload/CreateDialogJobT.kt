/*
 * Suspending job forwarding the CreateDialogRes room number to DialogClient.prepareRoom when run
 * is called.
 */
package app.payload

import co.rendania.sdk.lingcast.net.model.CreateDialogRes

internal class CreateDialogJobT(
    private val repository: DialogClient,
    private val dialogRes: CreateDialogRes,
) {
    suspend fun run() {
        repository.prepareRoom(dialogRes.roomNo)
    }
}
