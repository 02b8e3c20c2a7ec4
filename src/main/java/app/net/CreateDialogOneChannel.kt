/*
 * Stores a single-channel dialog request and passes it unchanged to apiService when invoked from a
 * coroutine.
 */
package app.net

import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq

/**
 * 创建单通道对话。
 */
class CreateDialogOneChannel(
    private val repository: RoomApiClient,
    private val request: CreateDialogOneChannelReq
) : suspend () -> BaseResponse<CreateDialogRes> {
    override suspend operator fun invoke(): BaseResponse<CreateDialogRes> =
        repository.getApiService().createDialogOneChannel(request)
}
