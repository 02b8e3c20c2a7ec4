/*
 * Holds a room id and TTS patch; each invocation fetches the service from the owner afresh, so it
 * follows any Retrofit replacement.
 */
package app.net

import co.rendania.sdk.lingcast.net.model.Empty
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RoomTtsPatchReq

class RoomTtsUpdateAction(
    private val owner: RoomApiClient,
    private val roomId: String,
    private val ttsReq: RoomTtsPatchReq
) : suspend () -> BaseResponse<Empty?> {
    override suspend operator fun invoke(): BaseResponse<Empty?> =
        owner.getApiService().updateRoomTts(roomId, ttsReq)
}
