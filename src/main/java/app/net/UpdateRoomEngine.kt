/*
 * Pairs a room id with an engine request so the update can be built once and run later.
 */
package app.net

import co.rendania.sdk.lingcast.net.model.TranslateEngineReq

/**
 * 修改引擎。
 */
class UpdateRoomEngine(
    private val repository: RoomApiClient,
    private val roomId: String,
    private val engineRequest: TranslateEngineReq
) {
    suspend operator fun invoke() =
        repository.apiService.updateRoomEngine(roomId, engineRequest)
}
