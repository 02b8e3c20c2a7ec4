package app.translation.channel

import app.crypto2.StringFogHolder
import java.util.Locale

internal object TraceMetadataParser {

    // The low nibble of the first byte is the role; the trace id is formatted from it and the next three bytes.
    fun parse(traceMeta: ByteArray?): TraceMetadata? {
        if (traceMeta == null || traceMeta.size < 4) {
            return null
        }

        val role = traceMeta[0].toInt() and 0x0F
        if (role <= 0) {
            return null
        }

        val traceId = String.format(
            Locale.US,
            StringFogHolder.impl.decrypt(
                byteArrayOf(62, 58, -100, -78, 65, 72, 50, 11, 41, 58, -100, -78, 65, 72),
                byteArrayOf(27, 94, -71, -126, 115, 44, 23, 59),
            ),
            role,
            traceMeta[1].toInt() and 0xFF,
            traceMeta[2].toInt() and 0xFF,
            traceMeta[3].toInt() and 0xFF,
        )
        return TraceMetadata(
            role = role.toString(),
            traceId = traceId,
        )
    }
}
