/*
 * Sends a locale change for one room by wrapping its id and request in an UpdateRoomLocale action.
 */
package app.config2

import app.net.UpdateRoomLocale
import co.rendania.sdk.lingcast.net.model.RoomLocaleReq

/** Update room locales with typed request models. */
class RoomLocaleUpdate(private val roomId: String, private val req: RoomLocaleReq) {
    suspend fun update(): Any? {
        val client = RoomUpdateService.helper()
        // The action also gets the same client, and the result comes back untyped as Any?.
        return client.executeWithRetry(
            UpdateRoomLocale(
                client,
                roomId,
                req
            )
        )
    }
}
