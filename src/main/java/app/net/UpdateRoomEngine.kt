/*
 * Pairs a room id with an engine request so the update can be built once and run later.
 */
package app.net

import co.rendania.sdk.lingcast.net.model.Empty
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RecognizeEngineReq

/**
 * 修改引擎。
 */
class UpdateRoomEngine(
    private val repository: RoomApiClient,
    private val roomId: String,
    private val engineRequest: RecognizeEngineReq
) : suspend () -> BaseResponse<Empty?> {
    override suspend operator fun invoke(): BaseResponse<Empty?> =
        repository.getApiService().updateRoomEngine(roomId, engineRequest)
}
