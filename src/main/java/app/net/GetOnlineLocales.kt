/*
 * Same shape as the offline query: a fixed room id passed to apiService.
 */
package app.net

/**
 * 获取在线可用语种。
 */
class GetOnlineLocales(
    private val repository: RoomApiClient,
    private val roomId: String
) {
    suspend operator fun invoke() =
        repository.apiService.getOnlineLocales(roomId)
}
