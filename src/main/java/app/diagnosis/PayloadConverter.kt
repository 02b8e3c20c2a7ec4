/*
 * Turns a payload into bytes: a ByteArray as is, a String as UTF-8, anything else as null.
 */
package app.diagnosis

import kotlin.text.Charsets

object PayloadConverter {
    fun toBytes(data: Any?): ByteArray? {
        return when (data) {
            is ByteArray -> data
            is String -> data.toByteArray(Charsets.UTF_8)
            else -> null
        }
    }
}
