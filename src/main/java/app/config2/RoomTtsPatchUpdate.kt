/*
 * Sends a partial TTS change for one room by wrapping its id and request in a RoomTtsUpdateAction.
 */
package app.config2

import app.net.RoomTtsUpdateAction
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RoomTtsPatchReq

/** Patch room TTS with typed request model. */
class RoomTtsPatchUpdate(private val roomId: String, private val req: RoomTtsPatchReq) {
    suspend fun update(): BaseResponse<*> {
        val client = RoomUpdateService.apiClient
        // The action gets the same client that executes it, and its result is returned as BaseResponse<*>.
        return client.executeWithRetry(
            RoomTtsUpdateAction(
                client,
                roomId,
                req
            )
        )
    }
}
