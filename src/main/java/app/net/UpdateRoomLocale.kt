/*
 * Captures a room id and locale request, and each invocation sends both to apiService again.
 */
package app.net

import co.rendania.sdk.lingcast.net.model.Empty
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RoomLocaleReq

/**
 * 修改语种。
 */
class UpdateRoomLocale(
    private val repository: RoomApiClient,
    private val roomId: String,
    private val localeRequest: RoomLocaleReq
) : suspend () -> BaseResponse<Empty?> {
    override suspend operator fun invoke(): BaseResponse<Empty?> =
        repository.getApiService().updateRoomLocale(roomId, localeRequest)
}
