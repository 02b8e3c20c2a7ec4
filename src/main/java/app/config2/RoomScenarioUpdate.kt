/*
 * Sends a scenario change for one room by wrapping its id and request in a
 * RoomScenarioUpdateAction.
 */
package app.config2

import app.net.RoomScenarioUpdateAction
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RoomScenarioReq

/** Update scenario with typed request model. */
class RoomScenarioUpdate(private val roomId: String, private val req: RoomScenarioReq) {
    suspend fun update(): BaseResponse<*> {
        val client = RoomUpdateService.apiClient
        // The client built above runs the action and is also passed into it; the result is
        // returned as BaseResponse<*>.
        return client.executeWithRetry(
            RoomScenarioUpdateAction(
                client,
                roomId,
                req
            )
        )
    }
}
