/*
 * Passes a room dialog response to the session's state holder; run() returns true only when a
 * holder exists and accepts it.
 */
package app.translation.channel

import co.rendania.translation.model.TmkTranslationRoomDialogResponse

class RoomDialogCheck(
    val session: TranslationChannelEngine,
    val response: TmkTranslationRoomDialogResponse
) {
    suspend fun run(): Boolean {
        return session.channelStateHolder?.handleRoomDialogResponse(response) == true
    }
}
