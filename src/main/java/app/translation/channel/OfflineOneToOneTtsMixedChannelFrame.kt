/*
 * Pairs a channel string and frame context with an isLast flag.
 */
package app.translation.channel

internal data class OfflineOneToOneTtsMixedChannelFrame(
    val channel: String,
    val context: OfflineOneToOneTtsFrameContext,
    val isLast: Boolean
)
