/*
 * Sends a locale request by session kind. ONLINE uses GetOnlineLocales and OFFLINE uses
 * GetOfflineLocales. Both run through executeWithRetry, and the typed reply is returned.
 */
package co.rendania.translation

import app.net.RoomApiClient as ApiClient
import app.net.GetOfflineLocales
import app.net.GetOnlineLocales
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.LocaleListRes

/** Locale catalog source of [TranslationLocaleRepository]. */
interface RoomApi {
    suspend fun getLocaleList(session: AuthSession, version: String?): BaseResponse<LocaleListRes>
}

/**
 * 房间 API 客户端（按会话类型委托给 net.ApiClient）
 */
class RoomApiClient(
    private val api: ApiClient = ApiClient()
) : RoomApi {
    override suspend fun getLocaleList(session: AuthSession, version: String?): BaseResponse<LocaleListRes> {
        return when(session) {
            AuthSession.ONLINE -> api.executeWithRetry(GetOnlineLocales(api, version))
            AuthSession.OFFLINE -> api.executeWithRetry(GetOfflineLocales(api, version))
        }
    }
}
