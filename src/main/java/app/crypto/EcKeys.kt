package app.crypto

import java.math.BigInteger
import java.security.interfaces.ECPublicKey

/**
 * The EC curve of the diagnosis recipients' keys and the encoding of a public key that
 * [EnvelopeSealer] feeds into its key derivation.
 */
object EcKeys {
    const val curveName = "secp256r1"

    /** Uncompressed point: 0x04, then X and Y as 32-byte big-endian numbers. */
    fun encodePublicKey(key: ECPublicKey): ByteArray =
        byteArrayOf(4) + fixed(key.w.affineX) + fixed(key.w.affineY)

    private fun fixed(value: BigInteger): ByteArray {
        val raw = value.toByteArray().takeLast(32).toByteArray()
        return ByteArray(32 - raw.size) + raw
    }
}
