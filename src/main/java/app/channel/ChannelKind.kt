/*
 * The two connections of a dialog: MEDIA is the RTC audio channel, MESSAGE the RTM text channel.
 */
package app.channel

enum class ChannelKind { MEDIA, MESSAGE }
