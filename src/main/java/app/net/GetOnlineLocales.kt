/*
 * Same shape as the offline query: a fixed catalog version passed to apiService.
 */
package app.net

import co.rendania.sdk.lingcast.net.model.LocaleListRes
import co.rendania.sdk.lingcast.net.model.BaseResponse

/**
 * 获取在线可用语种。
 */
class GetOnlineLocales(
    private val repository: RoomApiClient,
    private val version: String?
) : suspend () -> BaseResponse<LocaleListRes> {
    override suspend operator fun invoke(): BaseResponse<LocaleListRes> =
        repository.getApiService().getOnlineLocales(version)
}
