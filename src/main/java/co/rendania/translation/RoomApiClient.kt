/*
 * Sends a locale request by session kind. ONLINE uses GetOnlineLocales and OFFLINE uses
 * GetOfflineLocales. Both run through executeWithRetry, and the raw result is returned as Any.
 */
package co.rendania.translation

import net.ApiClient
import app.net.GetOfflineLocales
import app.net.GetOnlineLocales

/**
 * 房间 API 客户端（按会话类型委托给 net.ApiClient）
 */
class RoomApiClient(
    private val api: ApiClient = ApiClient()
) : RoomApi {
    override suspend fun sendRequest(session: AuthManager.AuthSession, requestValue: String): Any {
        return when(session) {
            AuthManager.AuthSession.ONLINE -> api.executeWithRetry(GetOnlineLocales(api, requestValue, null))
            AuthManager.AuthSession.OFFLINE -> api.executeWithRetry(GetOfflineLocales(api, requestValue, null))
        }
    }
}
