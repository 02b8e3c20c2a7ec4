/*
 * Seals a freshly drawn random data key for one or more EC public keys and returns it together
 * with a text header from which each recipient can recover it. For every recipient, seal makes a
 * new ephemeral key pair, runs key agreement against the recipient's key, derives a 32-byte key
 * with hkdf and encrypts the data key under it in GCM mode. The header is built in one
 * StringBuilder in a fixed order: version, three header values, compression, chunk size, nonce,
 * one record per recipient, then the extras. It is escaped through appendJsonString, encoded as
 * UTF-8 and wrapped in an Envelope, which hashes it on construction. All random material comes
 * from the one shared RANDOM instance.
 */
package app.crypto

import app.crypto2.StringFogHolder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object EnvelopeSealer {
    val EMPTY_BYTES = byteArrayOf()
    /**
     * Written into every header that seal produces.
     */
    const val VERSION: Int = 1
    val FIRST_HEADER_VALUE: String = StringFogHolder.impl.decrypt(
        byteArrayOf(-18, 78, -86, 47, -120, -21, 73, 9, -99),
        byteArrayOf(-85, 13, -18, 103, -91, -69, 123, 60)
    )
    val SECOND_HEADER_VALUE: String = StringFogHolder.impl.decrypt(
        byteArrayOf(),
        byteArrayOf(92, 56, -65, -70, 12, -118, -36, -88)
    )
    val THIRD_HEADER_VALUE: String = StringFogHolder.impl.decrypt(
        byteArrayOf(),
        byteArrayOf(-106, -125, 37, -79, -63, 13, -98, 8)
    )
    val RESERVED_LABEL: String = StringFogHolder.impl.decrypt(
        byteArrayOf(),
        byteArrayOf(-77, 22, -127, 8, -119, 100, -54, 20)
    )
    val RESERVED_NAME: String = StringFogHolder.impl.decrypt(
        byteArrayOf(),
        byteArrayOf(90, -15, 59, 47, -22, -22, -15, -51)
    )
    /**
     * Length of both the random data key and each derived per-recipient key; hkdf makes a 32-byte
     * request in a single HMAC block.
     */
    const val KEY_LENGTH = 32
    /**
     * The 4-byte nonce comes out as 8 Base64 characters in the header.
     */
    const val NONCE_LENGTH = 4
    /**
     * Each recipient gets its own random IV of this length, stored in front of that recipient's
     * ciphertext.
     */
    const val IV_LENGTH = 12
    /**
     * With a 128-bit tag, doFinal on the 32-byte data key returns 48 bytes, so each stored IV plus
     * ciphertext is 60 bytes, or 80 Base64 characters.
     */
    const val GCM_TAG_BITS = 128
    const val BLOCK_LENGTH = 16
    /** Compression mode under which [RotatingLogWriter] deflates each frame before sealing it. */
    const val DEFLATE_COMPRESSION = "deflate"
    val HKDF_INFO: ByteArray = StringFogHolder.impl.decrypt(
        byteArrayOf(),
        byteArrayOf(59, -32, -50, -98, -40, -91, 67, -95)
    ).toByteArray(Charsets.US_ASCII)
    /**
     * One SecureRandom serves the data key, the nonce and every IV.
     */
    val RANDOM = SecureRandom()

    /**
     * kid is copied, escaped, into that recipient's header record; publicKey is used both in key
     * agreement and, in encoded form, as part of the hkdf salt.
     */
    data class Recipient(
        val kid: String,
        val publicKey: ECPublicKey
    )

    /**
     * Carries the header bytes together with the plaintext data key and nonce; the caller owns
     * dataKey, which seal does not wipe.
     */
    class Envelope(
        val payload: ByteArray,

        val dataKey: ByteArray,

        val nonce: ByteArray,
        compression: String
    ) {

        // Computed once at construction over the finished header bytes, so later changes to the
        // payload array are not reflected in it.
        val digest: ByteArray = MessageDigest.getInstance(
            StringFogHolder.impl.decrypt(
                byteArrayOf(),
                byteArrayOf(5, 71, -83, 50, -4, 102, 105, 15)
            )
        ).digest(payload)

    }

    fun seal(
        recipients: List<Recipient>,
        compression: String,
        chunkSize: Int,
        extras: LinkedHashMap<String, String>
    ): Envelope {
        // With no recipients, the data key could never be recovered, so seal fails with
        // IllegalArgumentException before drawing any random bytes.
        require(recipients.isNotEmpty()) {
            StringFogHolder.impl.decrypt(
                byteArrayOf(
                    -47, -36, 7, 50, -97, 2, -86, -61, -112, -57, 73, 59, -38, 17, -68, -44, -39,
                    -40, 78, 59, -108, 23, -7, -34, -61, -120, 85, 59, -117, 22, -80, -59, -43, -52
                ),
                byteArrayOf(-80, -88, 39, 94, -6, 99, -39, -73)
            )
        }
        // The data key and nonce are drawn once per call and are shared by all recipients; only
        // the per-recipient wrapping differs.
        val dataKey = ByteArray(KEY_LENGTH)
        RANDOM.nextBytes(dataKey)
        val nonce = ByteArray(NONCE_LENGTH)
        RANDOM.nextBytes(nonce)
        val recipientsJsonBuilder = StringBuilder()
        recipientsJsonBuilder.append('{')
        recipientsJsonBuilder.append(
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(13, 80, 20, 7, -81, 84, -89, -101))
        ).append(VERSION)
        recipientsJsonBuilder.append(
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-10, 99, -29, -93, -12, -115, 63, 22))
        ).appendJsonString(FIRST_HEADER_VALUE)
        recipientsJsonBuilder.append(
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-41, -45, 114, -31, -64, 51, 62, -14))
        ).appendJsonString(SECOND_HEADER_VALUE)
        recipientsJsonBuilder.append(
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-29, -111, -85, -120, 7, 5, -112, -120))
        ).appendJsonString(THIRD_HEADER_VALUE)
        recipientsJsonBuilder.append(
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-84, -63, -70, -104, 12, -123, 67, 115))
        ).appendJsonString(compression)
        recipientsJsonBuilder.append(
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-90, 105, 119, 102, -56, -71, -42, 40))
        ).append(chunkSize)
        recipientsJsonBuilder.append(
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-38, -63, -118, -62, 106, 118, -80, 26))
        ).appendJsonString(encodeBase64(nonce))
        recipientsJsonBuilder.append(
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(119, 45, -42, 81, -59, -53, -109, 51))
        )
        // Records are separated by commas, which are added before every record except the first.
        recipients.forEachIndexed { index, recipient ->
            if (index > 0) recipientsJsonBuilder.append(',')
            // A new ephemeral key pair is generated for each recipient, so no two records share an
            // ephemeral key or a derived key.
            val keyPairGenerator = KeyPairGenerator.getInstance(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(118, -14),
                    byteArrayOf(51, -79, 106, 114, 1, 55, -124, 82)
                )
            )
            keyPairGenerator.initialize(ECGenParameterSpec(EcKeys.curveName))
            val ephemeralKeyPair = keyPairGenerator.generateKeyPair()
            val ephemeralPubBytes = EcKeys.encodePublicKey(ephemeralKeyPair.public as ECPublicKey)
            val recipientPubBytes = EcKeys.encodePublicKey(recipient.publicKey)
            val keyAgreement = KeyAgreement.getInstance(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(102, 17, 73, -73, 22, 71, 112, 49)
                )
            )
            keyAgreement.init(ephemeralKeyPair.private)
            keyAgreement.doPhase(recipient.publicKey, true)
            val sharedSecret = keyAgreement.generateSecret()
            // The salt is the ephemeral encoding followed by the recipient encoding, which ties
            // the derived key to this exact pair of keys; a reader has to concatenate them in the
            // same order.
            val messageKey = hkdf(sharedSecret, ephemeralPubBytes + recipientPubBytes, HKDF_INFO, KEY_LENGTH)
            val ivBytes = ByteArray(IV_LENGTH)
            RANDOM.nextBytes(ivBytes)

            val cipher = Cipher.getInstance(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(62, 116, 99, 20, 3, 97, -86, -71, 49, 94, 96, 90, 32, 70, -114, -8, 24),
                    byteArrayOf(127, 49, 48, 59, 68, 34, -25, -106)
                )
            )
            // A fresh random IV is used each time because the derived key is new, and GCM must
            // never reuse an IV under the same key.
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(messageKey, StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())),
                GCMParameterSpec(GCM_TAG_BITS, ivBytes)
            )
            val ciphertextWithTag = cipher.doFinal(dataKey)
            // The shared secret and derived key are wiped as soon as the data key is encrypted;
            // only the ciphertext leaves this loop.
            sharedSecret.fill(0)
            messageKey.fill(0)
            val recipientJsonBuilder = StringBuilder()
            recipientJsonBuilder.append(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()))

            recipientJsonBuilder.appendJsonString(recipient.kid)
            recipientJsonBuilder.append(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()))

            recipientJsonBuilder.appendJsonString(encodeBase64(ephemeralPubBytes))
            recipientJsonBuilder.append(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()))

            // IV and ciphertext-with-tag are joined into one value; a reader splits off the first
            // IV_LENGTH bytes to recover the IV.
            recipientJsonBuilder.appendJsonString(encodeBase64(ivBytes + ciphertextWithTag))
            recipientJsonBuilder.append('}')

            recipientsJsonBuilder.append(recipientJsonBuilder.toString())
        }
        recipientsJsonBuilder.append(
            StringFogHolder.impl.decrypt(
                byteArrayOf(-67, -67, -6, -29, -62, 29, 76, 2, -38, -22),
                byteArrayOf(-32, -111, -40, -114, -89, 105, 45, 32)
            )
        )

        // The LinkedHashMap keeps insertion order, so extras appear in the header in the order the
        // caller added them; both keys and values pass through appendJsonString.
        extras.entries.apply {
            forEachIndexed { index, it ->
                if (index > 0) recipientsJsonBuilder.append(',')
                recipientsJsonBuilder.appendJsonString(it.key).append(':')
                    .appendJsonString(it.value)
            }
        }
        recipientsJsonBuilder.append(
            StringFogHolder.impl.decrypt(
                byteArrayOf(-91, 69),
                byteArrayOf(-40, 56, -43, 42, -46, -81, -45, 75)
            )
        )


        // The header is encoded as UTF-8 only here, after every part has been appended.
        val payload = recipientsJsonBuilder.toString().toByteArray(Charsets.UTF_8)
        return Envelope(payload, dataKey, nonce, compression)
    }

    // HKDF: extract with HMAC over the salt, then expand with counter blocks up to the requested length
    private fun hkdf(inputKey: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // Each loop pass below makes one block as HMAC over the previous block, then info, then a
        // one-byte counter starting at 1. Each block supplies up to 32 bytes, so length 32 needs
        // one pass and length 40 needs two, taking 32 and then 8 bytes.
        val pseudoRandomKey = HmacSigner.hmac(salt, inputKey)
        val output = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1
        while (offset < length) {
            val blockInputSize = previous.size + info.size
            val blockInput = ByteArray(blockInputSize + 1)
            previous.copyInto(blockInput, 0)
            info.copyInto(blockInput, previous.size)
            blockInput[blockInputSize] = counter.toByte()
            previous = HmacSigner.hmac(pseudoRandomKey, blockInput)
            // The cap of 32 takes the whole HMAC block except on the last pass, which copies only
            // the bytes still needed.
            val count = Math.min(32, length - offset)
            previous.copyInto(output, offset, 0, count)
            offset += count
            counter++
        }
        return output
    }

    /**
     * Writes value big-endian into four bytes starting at offset. For example, 0x01020304 becomes
     * 1, 2, 3, 4. offset + 3 must be inside target.
     */
    fun writeInt(target: ByteArray, value: Int, offset: Int) {
        target[offset] = (value ushr 24).toByte()
        target[offset + 1] = (value ushr 16).toByte()
        target[offset + 2] = (value ushr 8).toByte()
        target[offset + 3] = value.toByte()
    }

    /**
     * Uses the standard Base64 alphabet with padding and no line breaks.
     */
    fun encodeBase64(bytes: ByteArray): String {
        return Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * Wraps text in double quotes and escapes it character by character, returning the same
     * builder so calls can be chained.
     */
    fun StringBuilder.appendJsonString(text: String): StringBuilder {
        append('"')
        text.forEach { character ->
            when (character) {
                '"' -> {
                    append(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(86, -37),
                            byteArrayOf(10, -7, 1, -33, 67, -53, 23, 68)
                        )
                    )
                }

                '\\' -> {
                    append(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(-23, 110),
                            byteArrayOf(-75, 50, 43, -53, 11, 91, -2, 103)
                        )
                    )
                }

                '\n' -> {
                    append(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(-43, -128),
                            byteArrayOf(-119, -18, -6, 73, 54, 85, 43, 90)
                        )
                    )
                }

                '\r' -> {
                    append(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(-114, -109),
                            byteArrayOf(-46, -31, 34, -98, -80, -50, -64, 35)
                        )
                    )
                }

                '\t' -> {
                    append(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(-91, 6),
                            byteArrayOf(-7, 114, 2, 112, -2, -61, 99, 115)
                        )
                    )
                }

                '\b' -> {
                    append(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(35, 1),
                            byteArrayOf(127, 99, -45, -70, -63, -106, -10, 123)
                        )
                    )
                }

                '\u000C' -> {
                    append(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(31, 33),
                            byteArrayOf(67, 71, 57, 65, 89, 74, -16, 1)
                        )
                    )
                }

                else -> if (character.code < 0x20) {
                    append(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(-119, -93, 116, -93, 73, 70),
                            byteArrayOf(-43, -42, 81, -109, 125, 62, -21, -67)
                        ).format(character.code)
                    )
                } else {
                    append(character)
                }
            }
        }
        append('"')
        return this
    }
}
