/*
 * Stand-in for Agora's io.agora.rtm.PresenceEvent: a presence change on a channel.
 */
package io.agora.rtm

class PresenceEvent(val channelName: String)
