/*
 * Connection status of one ChannelKind, as DialogClient tracks it.
 */
package app.channel

enum class ChannelStatus { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, FAILED }
