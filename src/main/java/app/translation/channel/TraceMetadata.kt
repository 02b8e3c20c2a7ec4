/*
 * Holds the role and formatted trace id that TraceMetadataParser produces.
 */
package app.translation.channel

internal data class TraceMetadata(
    val role: String,
    val traceId: String,
)
