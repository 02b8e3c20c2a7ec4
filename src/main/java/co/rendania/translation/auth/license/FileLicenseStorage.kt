/*
 * Keeps license values in one file inside the app's private files directory, encrypting on write
 * and decrypting on read through an AesGcmCipher. Each operation recomputes the location through
 * getLicenseFile, so every method works on the same path. The directory and file names are
 * produced at runtime by StringFog rather than stored as plain text.
 */
package co.rendania.translation.auth.license

import android.content.Context
import stringfog.StringFog
import java.io.File

/**
 * The cipher defaults to a new AesGcmCipher but can be supplied by the caller.
 */
internal class FileLicenseStorage(
    private val crypto: AesGcmCipher = AesGcmCipher(),
) : LicenseStorage {
    override fun getLicenseFile(context: Context): File {
        val dir = File(
            context.filesDir,
            StringFog.impl.decrypt(
                byteArrayOf(210.toByte(), 61, 86, 44, 13, 147.toByte(), 230.toByte(), 212.toByte()),
                byteArrayOf((-90).toByte(), 80, 61, 115, 108, -26, 146.toByte(), 188.toByte()),
            ),
        )
        return File(
            dir,
            StringFog.impl.decrypt(
                byteArrayOf(
                    139.toByte(),
                    75,
                    202.toByte(),
                    174.toByte(),
                    34,
                    148.toByte(),
                    167.toByte(),
                    183.toByte(),
                    136.toByte(),
                    68,
                    207.toByte(),
                    167.toByte(),
                    37,
                    137.toByte(),
                    167.toByte(),
                    198.toByte(),
                    128.toByte(),
                    76,
                    216.toByte(),
                ),
                byteArrayOf(
                    228.toByte(),
                    45,
                    172.toByte(),
                    194.toByte(),
                    75,
                    250.toByte(),
                    194.toByte(),
                    232.toByte(),
                ),
            ),
        )
    }

    override fun hasLicense(context: Context): Boolean = getLicenseFile(context).exists()

    override fun readValue(context: Context, key: String): String {
        val f = getLicenseFile(context)
        // The whole file text goes to decrypt together with the key; if no file exists, readText
        // throws instead of returning null.
        return crypto.decrypt(f.readText(Charsets.UTF_8), key)
    }

    override fun writeValue(context: Context, key: String, value: String) {
        val f = getLicenseFile(context)
        // Creates the subdirectory on the first write, without which writeText would fail.
        f.parentFile?.mkdirs()
        // Replaces the entire file, so only the ciphertext from the latest write is kept.
        f.writeText(crypto.encrypt(value, key), Charsets.UTF_8)
    }

    override fun deleteLicense(context: Context) {
        val f = getLicenseFile(context)
        // The existence check turns deleting an absent license into a no-op.
        if (f.exists()) {
            f.delete()
        }
    }
}
