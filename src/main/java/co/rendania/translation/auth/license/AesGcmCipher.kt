/*
 * Encrypts a string under a key hashed from sdkSecret, then stores a fresh random IV and the
 * ciphertext, each Base64-encoded, in an EncryptedLicenseFile serialized to JSON; decrypt reverses
 * these steps. Both directions build the key through deriveKey, so the same sdkSecret must be
 * passed to each. Both sides use a 128-bit GCM authentication tag, so a wrong secret or an altered
 * file makes doFinal throw rather than return text.
 */
package co.rendania.translation.auth.license

import com.google.gson.Gson
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import stringfog.StringFogHolder

/**
 * GCM 授权文件加解密
 *
 * keyBytes = digest(sdkSecret.utf8)
 * iv = 12 bytes
 * ciphertext = cipher(plaintext, keyBytes, iv, tagBits=128)
 */
internal class AesGcmCipher {

    @JvmField
    val gson: Gson = Gson()

    fun encrypt(
        plaintext: String,
        sdkSecret: String,
    ): String {
        val key = deriveKey(sdkSecret)
        // A new 12-byte IV is drawn on every call, because reusing an IV with the same key under
        // GCM breaks confidentiality.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher =
            Cipher.getInstance(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(-59, -19, 94, 48, -93, 108, 38, -109),
                ),
            ).apply {
                init(
                    Cipher.ENCRYPT_MODE,
                    key,
                    GCMParameterSpec(128, iv),
                )
            }
        // The result carries the 128-bit tag after the encrypted bytes, so it is 16 bytes longer
        // than the UTF-8 plaintext: 5 bytes in gives 21 bytes out.
        val ciphertext = cipher.doFinal(
            plaintext.toByteArray(Charsets.UTF_8),
        )
        val file = EncryptedLicenseFile(
            iv = Base64.getEncoder().encodeToString(iv),
            ciphertext = Base64.getEncoder().encodeToString(ciphertext),
        )
        return gson.toJson(file)
    }

    fun decrypt(
        fileJson: String,
        sdkSecret: String,
    ): String {
        val file = gson.fromJson(
            fileJson,
            EncryptedLicenseFile::class.java,
        )
        // The IV must be exactly the one stored at encryption; any other IV fails the tag check.
        val iv = Base64.getDecoder().decode(file.iv)
        val ciphertext = Base64.getDecoder().decode(file.ciphertext)
        val key = deriveKey(sdkSecret)
        val cipher =
            Cipher.getInstance(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(-18, -107, -117, 54, 87, -63, 101, 45),
                ),
            ).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(128, iv),
                )
            }
        // The bytes are decoded as UTF-8 to match the encoding used in encrypt.
        return cipher.doFinal(ciphertext).toString(
            Charsets.UTF_8,
        )
    }

    companion object {
        /** Digest of sdkSecret (UTF-8) used as the raw key bytes */
        @JvmStatic
        fun deriveKey(sdkSecret: String): SecretKeySpec {
            val digest =
                MessageDigest.getInstance(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(-3, 127, -94, -4, 25, -85, 77),
                        byteArrayOf(-82, 55, -29, -47, 43, -98, 123, 95),
                    ),
                )
            // The hash is deterministic, so the same sdkSecret always yields the same key bytes,
            // and the key length equals the digest's output size.
            val keyBytes = digest.digest(
                sdkSecret.toByteArray(Charsets.UTF_8),
            )
            return SecretKeySpec(
                keyBytes,
                StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()),
            )
        }
    }
}
