/*
 * Holds the sealed ChannelState set: idle, pushed with a channel string, error and closed.
 */
package app.translation.channel

/**
 * States a channel can be in.
 */
object ChannelStates {
    sealed class ChannelState {
        object IdleChannelState : ChannelState()
        data class PushedChannel(val channel: String) : ChannelState()
        object ErrorChannelState : ChannelState()
        object ClosedChannelState : ChannelState()
    }
}
