/*
 * Hands out one device key pair's public half, either as Base64 of its encoded bytes or as a
 * digest fingerprint of those same bytes. Both public methods call getOrCreatePublicKey. It
 * returns the certificate's key already stored under OfflineAuthManager.getDeviceKeyTag() and
 * generates a new pair only when that lookup finds nothing, so repeated calls describe the same
 * key. Keystore type, algorithm, provider, digest, padding and output format names are all
 * produced at run time by StringFogHolder.stringFog.decrypt.
 */
package app.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.crypto2.StringFogHolder
import co.rendania.offlinesdk.OfflineAuthManager
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64

// 设备密钥类：用于生成和管理设备密钥
class DeviceKeys {
    /**
     * Members live in the companion, so callers need no instance; nothing is cached and every call
     * reads the keystore again.
     */
    companion object {
        private fun getOrCreatePublicKey(): PublicKey {
            val ks = KeyStore.getInstance(
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(55, 20, 118, 100, -116, 126, -113, -70, 19, 3, 65, 98, -116, 101, -114),
                    byteArrayOf(118, 122, 18, 22, -29, 23, -21, -15)
                )
            ).apply { 
                // A KeyStore must be loaded before its entries are read; load(null) satisfies
                // this.
                load(null) }
            // The same alias is passed to the spec below, so this lookup finds pairs generated
            // here.
            val existing = ks.getCertificate(OfflineAuthManager.getDeviceKeyTag())?.publicKey
            if (existing != null) {
                return existing
            }
            val kpg = KeyPairGenerator.getInstance(
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(36, -81, 43),
                    byteArrayOf(118, -4, 106, 104, 13, -13, 61, 81)
                ),
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(113, 102, -67, 32, 66, 81, -38, 42, 85, 113, -118, 38, 66, 74, -37),
                    byteArrayOf(48, 8, -39, 82, 45, 56, -66, 97)
                )
            )
            // The spec binds the pair to the alias, allows only decryption, fixes a 2048-bit size
            // and needs no user authentication to use the key.
            val spec = KeyGenParameterSpec.Builder(
                OfflineAuthManager.getDeviceKeyTag(),
                KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(2048)
                .setDigests(
                    StringFogHolder.stringFog.decrypt(
                        byteArrayOf(29, 110, 64, -21, 57, -12, 7),
                        byteArrayOf(78, 38, 1, -58, 11, -63, 49, 83)
                    )
                )
                .setEncryptionPaddings(
                    StringFogHolder.stringFog.decrypt(
                        byteArrayOf(-123, 20, -98, -91, 125, 124, 107, -7, -93, 59, -68),
                        byteArrayOf(-54, 85, -37, -11, 45, 29, 15, -99)
                    )
                )
                .setUserAuthenticationRequired(false)
                .build()
            // The generator must be initialized with the spec before generateKeyPair is called.
            kpg.initialize(spec)
            return kpg.generateKeyPair().public
        }

        fun getPublicKeyBase64(): String {
            val pub = getOrCreatePublicKey()
            return Base64.getEncoder().encodeToString(pub.encoded)
        }

        fun getKeyFingerprint(): String {
            val pub = getOrCreatePublicKey()
            // The digest covers the same encoded bytes that getPublicKeyBase64 encodes, so both
            // results identify one key.
            val digest = MessageDigest.getInstance(
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(67, 8, 107, 108, -23, -101, 16),
                    byteArrayOf(16, 64, 42, 65, -37, -82, 38, -3)
                )
            ).digest(pub.encoded)
            // Each digest byte is formatted with the decoded pattern, and the pieces are joined
            // with no separator.
            return digest.joinToString("") {
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(37, -58, -113, 78),
                    byteArrayOf(0, -10, -67, 54, 60, 105, 120, 36)
                ).format(it)
            }
        }
    }
}
