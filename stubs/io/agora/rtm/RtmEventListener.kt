/*
 * Stand-in for Agora's io.agora.rtm.RtmEventListener: the client events this SDK handles.
 */
package io.agora.rtm

interface RtmEventListener {
    fun onMessageEvent(event: MessageEvent) {}
    fun onPresenceEvent(event: PresenceEvent) {}
    fun onConnectionStateChanged(
        channelName: String,
        state: RtmConstants.RtmConnectionState,
        reason: RtmConstants.RtmConnectionChangeReason,
    ) {}
}
