/*
 * Holds the session and bubble identifiers as one immutable value.
 */
package app.translation.channel

data class OfflineResultContext(
    val sessionId: String,
    val bubbleId: String
)
