/*
 * Sends the speakers' TTS settings for the current room through RoomUpdateService and reports the
 * result to an ActionCallback. dispatchResult makes the request in the calling coroutine. It then
 * posts notifyResult with the given Cancelable through AbstractChannelEngine.postToMainThread, so
 * the callback runs on the main thread.
 */
package app.translation.channel

import app.config2.RoomUpdateService
import app.crypto2.StringFogHolder
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.sdk.lingcast.net.model.SpeechResponse
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.Result

internal class RoomTtsUpdateTask(
    private val session: TranslationChannelEngine,
    private val speakers: List<TmkSpeaker>,
    private val cancelable: Cancelable,
    private val callback: ActionCallback,
) {

    suspend fun dispatchResult() {
        // This stays null without a dialogClient, and notifyResult then treats it as a
        // failure.
        val response = session.dialogClient?.let { dialog ->
            RoomUpdateService.updateRoomTts(dialog.roomId, speakers)
        }
        AbstractChannelEngine.postToMainThread(cancelable) {
            notifyResult(response, callback)
        }
    }

    private companion object {
        fun notifyResult(
            response: SpeechResponse?,
            callback: ActionCallback
        ) {
            // On success, the callback gets a single Result that is marked as the last one.
            if (response?.isSuccess == true) {
                callback.onSuccess(Result.Builder().setIsLast(true).build())
            } else {
                // With no response, the code falls back to 2003002 and the message to a decrypted
                // constant.
                val error = response?.code ?: ErrorCodes.INVALID_STATE
                val message = response?.message ?: StringFogHolder.impl.decrypt(
                    byteArrayOf(
                        3, -100, -41, 105, -51, 79, 21, 115, 111, -100, -54, 46, -32, 65,
                        18, 39, 38, -101, -48, 122, -25, 79, 10, 110, 53, -112, -35
                    ),
                    byteArrayOf(79, -11, -71, 14, -114, 46, 102, 7)
                )
                // Wraps the code and message in a backend exception, with 2003004 as the extra
                // default argument.
                val exception = TmkTranslationException.wrapBackend(
                    error,
                    message,
                    2003004
                )
                // onError is given the errorCode that the exception reports, not the local error
                // value.
                callback.onError(exception.errorCode, exception)
            }
        }
    }
}
