/*
 * Binds one room id and authorization header value to a suspend call on repository.getApiService().
 */
package app.net

import co.rendania.sdk.lingcast.net.model.Empty
import co.rendania.sdk.lingcast.net.model.BaseResponse

/**
 * 关闭房间。
 */
class CloseRoom(
    private val repository: RoomApiClient,
    private val roomId: String,
    private val authorization: String?
) : suspend () -> BaseResponse<Empty?> {
    override suspend operator fun invoke(): BaseResponse<Empty?> =
        repository.getApiService().closeRoom(roomId, authorization)
}
