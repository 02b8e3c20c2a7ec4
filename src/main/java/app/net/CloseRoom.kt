/*
 * Binds one room id and user id to a suspend call on repository.apiService.
 */
package app.net

/**
 * 关闭房间。
 */
class CloseRoom(
    private val repository: RoomApiClient,
    private val roomId: String,
    private val userId: String
) {
    suspend operator fun invoke() =
        repository.apiService.closeRoom(roomId, userId)
}
