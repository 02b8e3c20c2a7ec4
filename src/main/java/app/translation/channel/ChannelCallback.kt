package app.translation.channel

/**
 * Outcome of a channel operation (start, join a room's dialog).
 */
interface ChannelCallback {
    fun onSuccess()
    fun onError(code: Int, msg: String)
}
