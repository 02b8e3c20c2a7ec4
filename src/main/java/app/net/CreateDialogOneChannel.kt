/*
 * Stores a single-channel dialog request and passes it unchanged to apiService when invoked from a
 * coroutine.
 */
package app.net

import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq

/**
 * 创建单通道对话。
 */
class CreateDialogOneChannel(
    private val repository: RoomApiClient,
    private val request: CreateDialogOneChannelReq
) {
    suspend operator fun invoke() =
        repository.apiService.createDialogOneChannel(request)
}
