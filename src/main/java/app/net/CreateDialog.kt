/*
 * Holds a request; invoking it from a coroutine forwards that request to apiService.
 */
package app.net

import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.CreateDialogReq

/**
 * 创建对话。
 */
class CreateDialog(
    private val repository: RoomApiClient,
    private val request: CreateDialogReq
) : suspend () -> BaseResponse<CreateDialogRes> {
    override suspend operator fun invoke(): BaseResponse<CreateDialogRes> =
        repository.getApiService().createDialog(request)
}
