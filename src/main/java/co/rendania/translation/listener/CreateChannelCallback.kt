/*
 * Callback for channel creation: onSuccess receives the new channel, onError an SDK error code.
 */
package co.rendania.translation.listener

import co.rendania.translation.TmkTranslationChannel

/**
 * Result of TmkTranslationSDK's channel creation.
 */
interface CreateChannelCallback {
    fun onSuccess(channel: TmkTranslationChannel)
    fun onError(code: Int, e: Exception)
}
