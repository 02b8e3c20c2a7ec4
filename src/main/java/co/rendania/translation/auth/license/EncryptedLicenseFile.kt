/*
 * Holds an encrypted license record. Default version and alg come from StringFogHolder.impl.decrypt at
 * construction, and iv and ciphertext default to empty.
 */
package co.rendania.translation.auth.license

import app.crypto2.StringFogHolder

internal data class EncryptedLicenseFile(
    val version: String = StringFogHolder.impl.decrypt(
        byteArrayOf(86),
        byteArrayOf(103, -27, -102, 57, 88, 90, -24, -108)
    ),
    val alg: String = StringFogHolder.impl.decrypt(
        byteArrayOf(21, -12, 47, 100, 89, 62, 103),
        byteArrayOf(84, -79, 124, 73, 30, 125, 42, -114)
    ),
    val iv: String = "",
    val ciphertext: String = ""
)
