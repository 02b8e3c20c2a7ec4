/*
 * Stand-in for Agora's io.agora.rtc2.RtcEngineEx, the engine with extra channel connections. A
 * connection joined with joinChannelEx succeeds through the handler given for it, as joinChannel
 * does for the main channel.
 */
package io.agora.rtc2

class RtcEngineEx internal constructor(config: RtcEngineConfig) : RtcEngine(config) {
    private val connections = HashMap<RtcConnection, IRtcEngineEventHandler?>()

    fun joinChannelEx(
        token: String?,
        connection: RtcConnection,
        options: ChannelMediaOptions,
        eventHandler: IRtcEngineEventHandler?,
    ): Int {
        if (connection.channelId.isNullOrEmpty()) return ERR_INVALID_ARGUMENT
        synchronized(connections) {
            if (connections.containsKey(connection)) return ERR_JOIN_CHANNEL_REJECTED
            connections[connection] = eventHandler
        }
        fireJoin(eventHandler, connection.channelId!!, connection.localUid)
        return 0
    }

    fun leaveChannelEx(connection: RtcConnection): Int {
        val target = synchronized(connections) {
            if (!connections.containsKey(connection)) return 0
            connections.remove(connection)
        }
        callbackThread.execute {
            target?.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL)
        }
        return 0
    }

    fun setSubscribeAudioAllowlistEx(uidList: IntArray?, connection: RtcConnection): Int =
        if (synchronized(connections) { connections.containsKey(connection) }) 0 else ERR_INVALID_ARGUMENT
}
