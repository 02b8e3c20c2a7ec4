package app.translation.channel

/**
 * Context of one offline one-to-one TTS frame.
 */
internal data class OfflineOneToOneTtsFrameContext(
    /** Runtime session id. */
    val sessionId: Int,
    /** Bubble id associated with this frame. */
    val bubbleId: String,
    /** Chunk id inside the bubble. */
    val chunkId: String,
    /** Optional trace id. */
    val traceId: String?,
    /** Sample rate of the frame. */
    val sampleRate: Int,
)
