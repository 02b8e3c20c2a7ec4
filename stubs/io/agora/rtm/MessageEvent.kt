/*
 * Stand-in for Agora's io.agora.rtm.MessageEvent: a message received on a subscribed channel, whose
 * payload is a ByteArray or a String.
 */
package io.agora.rtm

class MessageEvent(
    val channelName: String,
    val message: RtmMessage,
) {
    class RtmMessage(val type: String, val data: Any?)
}
