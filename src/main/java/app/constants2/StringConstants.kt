/*
 * Loading this class runs four string decryptions through the shared StringFog instance.
 */
package app.constants2

import app.crypto2.StringFogHolder
import com.github.megatronking.stringfog.xor.StringFogImpl

/**
 * Because this is an object, its init block runs once, on first access to StringConstants.
 */
object StringConstants {
    init {
        // Strings are decrypted when the class is loaded; the results are not kept.
        val stringFog: StringFogImpl = StringFogHolder.stringFog
        // Each call pairs an encrypted byte array with an eight-byte key array, and all four calls
        // use the same holder instance.
        stringFog.decrypt(
            byteArrayOf(-21, -101, 28, 84, 53, -93),
            byteArrayOf(-113, -14, 125, 56, 90, -60, -49, 94),
        )
        stringFog.decrypt(
            byteArrayOf(67, 44, -100, 97, 79, 119, -74, -34, 93),
            byteArrayOf(42, 66, -24, 4, 61, 1, -33, -69),
        )
        stringFog.decrypt(
            byteArrayOf(-81, -83, -24, -42, -60, -116, -57, -77, -94, -65, -24, -37, -99, -111, -38, -68),
            byteArrayOf(-52, -52, -124, -70, -23, -8, -75, -46),
        )
        stringFog.decrypt(
            byteArrayOf(7, 77, -122, -67, 48, -27, 105, 18, 3, 87, -49, -80, 54, -14, 108, 25, 1),
            byteArrayOf(102, 56, -30, -44, 95, -109, 0, 118),
        )
    }
}
