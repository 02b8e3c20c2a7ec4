package co.rendania.translation.listener

import co.rendania.translation.model.TmkTranslationRoom

/**
 * Result of TmkTranslationSDK's room creation.
 */
interface CreateRoomCallback {
    fun onSuccess(room: TmkTranslationRoom)
    fun onError(code: Int, e: Exception)
}
