/*
 * Sends the speaker list to RoomUpdateService for the session's room. The response, possibly null,
 * goes to dispatchResult through session.postToMainThread together with the cancelable, and
 * dispatchResult calls either onSuccess or onError on the callback.
 */
package app.translation.channel

import app.config2.RoomUpdateService
import app.crypto2.StringFogHolder
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.sdk.lingcast.net.model.SpeechResponse
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.Result

/**
 * Updates the speakers on the server and reports the outcome to the callback
 * through the session's [postToMainThread].
 */
class DispatchResultAction(
    private val session: DialogSession,
    private val speakers: List<TmkSpeaker>,
    private val cancelable: Cancelable,
    private val callback: ActionCallback,
) {
    suspend fun invoke() {
        // When session.audioInput is null, no request is made and response stays null, which later
        // leads to onError.
        val response: SpeechResponse? = session.audioInput?.let { input ->
            RoomUpdateService.instance.updateRoomTts(input.roomId, speakers)
        }
        session.postToMainThread(cancelable) {
            dispatchResult(response, callback)
        }
    }

    companion object {
        /**
         * Success yields an empty Result marked as last. Any other case, including a null
         * response, builds a TmkTranslationException from the response's code and message, or from
         * 2003002 and a StringFogHolder message when there is no response, with 2003004 passed as
         * a further default. The callback then gets the exception's errorCode.
         */
        private fun dispatchResult(response: SpeechResponse?, callback: ActionCallback) {
            if (response?.isSuccess == true) {
                callback.onSuccess(Result.Builder<Any>().setIsLast(true).build())
            } else {
                val code = response?.code ?: 2003002
                val message = response?.message
                    ?: StringFogHolder.impl.decrypt(
                        byteArrayOf(
                            -39, 33, 34, -106, -33, 21, -57, 19, -75, 33, 63, -47, -14, 27,
                            -64, 71, -4, 38, 37, -123, -11, 21, -40, 14, -17, 45, 40,
                        ),
                        byteArrayOf(-107, 72, 76, -15, -100, 116, -76, 103),
                    )
                val exception = TmkTranslationException.createBackendWithDefaults(code, message, 2003004)
                callback.onError(exception.errorCode, exception)
            }
        }
    }
}
