/*
 * Sends a locale change for one room by wrapping its id and request in an UpdateRoomLocale action.
 */
package app.config2

import app.net.UpdateRoomLocale
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RoomLocaleReq

/** Update room locales with typed request models. */
class RoomLocaleUpdate(private val roomId: String, private val req: RoomLocaleReq) {
    suspend fun update(): BaseResponse<*> {
        val client = RoomUpdateService.apiClient
        // The action also gets the same client, and the result comes back as BaseResponse<*>.
        return client.executeWithRetry(
            UpdateRoomLocale(
                client,
                roomId,
                req
            )
        )
    }
}
