/*
 * Wraps a channel-creation callback so that each success or failure is logged on the DialogTracker
 * before the wrapped callback receives it.
 */
package app.crypto2

import app.diagnosis2.DialogTracker
import app.diagnosis2.TranslationLabels
import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.listener.CreateChannelCallback

class ChannelCreateCallback(
    private val owner: DialogTracker,
    private val delegate: CreateChannelCallback,
) : CreateChannelCallback {

    override fun onSuccess(channel: TmkTranslationChannel) {
        // Logging comes before the delegate call, so the event is recorded even if the delegate
        // throws.
        owner.logTranslationEvent(TranslationLabels.CHANNEL_CREATED, null)
        delegate.onSuccess(channel)
    }

    override fun onError(code: Int, e: Exception) {
        owner.logTranslationEvent(TranslationLabels.CHANNEL_CREATE_FAILED, e.message)
        delegate.onError(code, e)
    }
}
