/*
 * Stand-in for Agora's io.agora.rtc2.RtcConnection: a channel id and a local uid.
 */
package io.agora.rtc2

data class RtcConnection(
    @JvmField var channelId: String?,
    @JvmField var localUid: Int,
)
