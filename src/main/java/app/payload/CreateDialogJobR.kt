/*
 * Suspending job that passes a CreateDialogRes room number to DialogClient.prepareRoom for
 * preparation.
 */
package app.payload

import co.rendania.sdk.lingcast.net.model.CreateDialogRes

internal class CreateDialogJobR(
    private val repository: DialogClient,
    private val dialogRes: CreateDialogRes,
) {
    suspend fun run() {
        repository.prepareRoom(dialogRes.roomNo)
    }
}
