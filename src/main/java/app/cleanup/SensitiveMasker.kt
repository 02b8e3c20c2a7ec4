/*
 * Masks text by replacing each match of one regex with that match's first capture group followed
 * by ***. The pattern is decrypted and compiled once, when the object first loads, and mask reuses
 * it on every call.
 */
package app.cleanup

import app.crypto2.StringFogHolder
import kotlin.text.Regex

object SensitiveMasker {
    val pattern: Regex = run {
        // Both byte arrays go to StringFogHolder.stringFog.decrypt, so the pattern text exists
        // only at runtime.
        val source: String = StringFogHolder.stringFog.decrypt(
            byteArrayOf(-43, -110, -128, 123, -30, -113, 26, -5, -117, -56, -121, 54, -91, -43, 122, -78, -98, -62, -103, 55, -82, -8, 76, -91, -94, -59, -120, 33, -94, -37, 78, -92, -124, -14, -99, 58, -65, -54, 71, -79, -113, -60, -121, 38, -74, -46, 86, -92, -113, -10, -74, 127, -105, -104, 76, -91, -127, -40, -102, 55, -72, -50, 65, -67, -104, -43, -99, 55, -72, -55, 68, -83, -94, -40, -102, 55, -72, -8, 76, -91, -127, -50, -122, 60, -92, -62, 70, -75, -94, -39, -122, 57, -81, -55, 89, -75, -110, -58, -116, 60, -74, -43, 81, -94, -94, -52, -103, 34, -107, -50, 65, -67, -100, -35, -103, 13, -71, -62, 70, -77, -104, -39, -107, 51, -65, -45, 77, -82, -113, -60, -109, 51, -66, -50, 74, -81, -44, -15, -102, 120, -111, -99, 24, -100, -95, -34, -61, 123, -30, -5, 7, -102, -93, -15, -53, 15, -32, -5, 7, -67, -38, -10, -73, 117, -105, -115, 2, -67, -90, -13, -59, 14, -71, -38, 121, -100, -96, -122, -64),
            byteArrayOf(-3, -83, -23, 82, -54, -89, 37, -63)
        )
        // mask reads groupValues[1], so the decrypted pattern must define at least one capture
        // group or each replacement throws.
        source.toRegex()
    }

    /**
     * Replaces each match with its first group followed by ***.
     */
    @JvmStatic
    fun mask(text: String): String = pattern.replace(text) { m -> "${m.groupValues[1]}***" }
}
