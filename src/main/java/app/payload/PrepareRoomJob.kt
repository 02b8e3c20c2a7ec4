/*
 * Suspending job that hands the room number from a CreateDialogRes to DialogClient.prepareRoom.
 */
package app.payload

import co.rendania.sdk.lingcast.net.model.CreateDialogRes

internal class PrepareRoomJob(
    private val client: DialogClient,
    private val dialogRes: CreateDialogRes,
) {
    suspend fun run() {
        client.prepareRoom(dialogRes.roomNo)
    }
}
