package co.rendania.translation.listener

import co.rendania.translation.model.TmkLocaleListResponse

/**
 * Result of TmkTranslationSDK's locale list request.
 */
interface TmkLocaleListCallback {
    fun onSuccess(response: TmkLocaleListResponse)
    fun onError(code: Int, e: Exception)
}
