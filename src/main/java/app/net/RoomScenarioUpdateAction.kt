/*
 * Bundles a room id and scenario request; invoking the object sends them through the owner's
 * current API service.
 */
package app.net

import co.rendania.sdk.lingcast.net.model.Empty
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RoomScenarioReq

class RoomScenarioUpdateAction(
    private val owner: RoomApiClient,
    private val roomId: String,
    private val scenarioReq: RoomScenarioReq
) : suspend () -> BaseResponse<Empty?> {
    override suspend operator fun invoke(): BaseResponse<Empty?> =
        owner.getApiService().updateRoomScenario(roomId, scenarioReq)
}
