/*
 * Binds one catalog version to a suspend query on repository.getApiService().
 */
package app.net

import co.rendania.sdk.lingcast.net.model.LocaleListRes
import co.rendania.sdk.lingcast.net.model.BaseResponse

/**
 * 获取离线可用语种。
 */
class GetOfflineLocales(
    private val repository: RoomApiClient,
    private val version: String?
) : suspend () -> BaseResponse<LocaleListRes> {
    override suspend operator fun invoke(): BaseResponse<LocaleListRes> =
        repository.getApiService().getOfflineLocales(version)
}
