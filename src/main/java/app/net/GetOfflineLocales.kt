/*
 * Binds one room id to a suspend query on repository.apiService.
 */
package app.net

/**
 * 获取离线可用语种。
 */
class GetOfflineLocales(
    private val repository: RoomApiClient,
    private val roomId: String
) {
    suspend operator fun invoke() =
        repository.apiService.getOfflineLocales(roomId)
}
