/*
 * Receives what the RTM client delivers: each message's payload bytes with its channel, and
 * connection changes as the codes RtmClientWrapper maps them to (state 1 disconnected, 2 connecting,
 * 3 connected, 4 reconnecting, 5 failed).
 */
package app.payload

interface RtmEventHandler {
    fun handleMessage(channel: String, data: ByteArray)
    fun onConnectionStateChanged(state: Int, reason: Int)
}
