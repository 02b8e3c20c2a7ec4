/*
 * Drops the last two non-blank dot labels from a host and rejoins the rest, or returns null when
 * nothing remains.
 */
package app.diagnosis2

import app.crypto2.StringFogHolder

internal fun String.dropLastLabels(): String? =
    split('.')
        .filter { it.isNotBlank() }
        .dropLast(2)
        .joinToString(StringFogHolder.impl.decrypt(byteArrayOf(-12), byteArrayOf(-38, -106, 25, -21, -21, 121, 67, -112)))
        .takeIf { it.isNotBlank() }
