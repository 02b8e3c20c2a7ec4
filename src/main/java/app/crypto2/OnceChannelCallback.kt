/*
 * Passes on only the first success or error from a channel operation. On success it registers the
 * channel; on error it clears the started flag and unregisters it. In both cases it then posts the
 * user callback to the channel's main handler.
 */
package app.crypto2

import app.translation.channel.ChannelCallback
import co.rendania.translation.TmkTranslationChannel
import java.util.concurrent.atomic.AtomicBoolean

class OnceChannelCallback(
    private val channel: TmkTranslationChannel,
    private val successCallback: (() -> Unit)?,
    private val errorCallback: ((Int, String) -> Unit)?,
) : ChannelCallback {
    private val done = AtomicBoolean(false)

    override fun onSuccess() {
        // compareAndSet lets exactly one outcome through, even when success and error arrive at
        // the same time on different threads.
        if (!done.compareAndSet(false, true)) return
        channel.registerOnMainThread()
        val callback = successCallback ?: return
        channel.mainHandler.post { callback() }
    }

    override fun onError(code: Int, msg: String) {
        if (!done.compareAndSet(false, true)) return
        channel.started.set(false)
        channel.unregisterOnMainThread()
        val callback = errorCallback ?: return
        channel.mainHandler.post { callback(code, msg) }
    }
}
