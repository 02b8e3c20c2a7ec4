package app.translation.channel

/**
 * Login progress of the dialog client's message channel.
 */
interface DialogEventListener {
    fun onStart() {}
    fun onLoggedIn() {}
    fun onReady()
    fun onError()
}
