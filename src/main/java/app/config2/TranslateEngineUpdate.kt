/*
 * Sends a translate engine change for one room by wrapping its id and request in an
 * UpdateRoomEngine action.
 */
package app.config2

import app.net.UpdateRoomEngine
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RecognizeEngineReq

/** Update translate engine with typed request model. */
class TranslateEngineUpdate(private val roomId: String, private val req: RecognizeEngineReq) {
    suspend fun update(): BaseResponse<*> {
        val client = RoomUpdateService.apiClient
        // The same client both runs the action and is handed to it; the result is returned as
        // BaseResponse<*>.
        return client.executeWithRetry(
            UpdateRoomEngine(
                client,
                roomId,
                req
            )
        )
    }
}
