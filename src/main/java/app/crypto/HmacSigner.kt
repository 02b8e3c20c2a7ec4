/*
 * Computes a keyed MAC over a byte array. The algorithm name is decoded once, when the object is
 * first initialised, and is reused on every call.
 */
package app.crypto

import app.crypto2.StringFogHolder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacSigner {

    /**
     * This one decoded name chooses both the Mac instance and the key spec's algorithm, so the two
     * always match.
     */
    private val macAlgorithm = StringFogHolder.Decryptor.decrypt(
        byteArrayOf(104, -4, -109, 68, -39, -43, -113, 98, 21, -89),
        byteArrayOf(32, -111, -14, 39, -118, -99, -50, 80)
    )

    @JvmStatic
    fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        // A new Mac is made on each call because Mac instances are not thread-safe and must not be
        // shared between callers.
        val mac = Mac.getInstance(macAlgorithm)
        // An empty key is replaced by 32 zero bytes.
        val finalKey = if (key.isEmpty()) ByteArray(32) else key
        mac.init(SecretKeySpec(finalKey, macAlgorithm))
        return mac.doFinal(data)
    }
}
