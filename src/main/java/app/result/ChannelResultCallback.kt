package app.result

/**
 * Outcome of an asynchronous message-channel call: success, or failure with its message.
 */
interface ChannelResultCallback {
    fun onSuccess()
    fun onFailure(message: String)
}
