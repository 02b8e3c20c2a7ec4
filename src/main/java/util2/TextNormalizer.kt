/*
 * Trims a string, cuts it at the first of two separators and lowercases the part that remains.
 */
package util2

import app.crypto2.StringFogHolder

object TextNormalizer {
    @JvmStatic
    fun normalize(s: String): String {
        val trimmed = s.trim()
        val separator = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-26),
            byteArrayOf(-53, 127, 125, 120, 51, 79, 114, 80)
        )
        val altSeparator = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(31),
            byteArrayOf(64, 92, 59, -71, -51, -53, 104, -19)
        )
        // Only the text before the first occurrence of either separator is kept, then lowercased.
        return trimmed.split(separator, altSeparator).firstOrNull()?.lowercase() ?: trimmed.lowercase()
    }

}
