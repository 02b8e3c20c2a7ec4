/*
 * Builds the device details for an auth token request. It reads a Settings.Secure value and the
 * app's version name from the Context, then hashes that value together with the package name
 * through the companion. It also adds a key fingerprint from DeviceKeys and a device profile. The
 * companion can derive the same kind of hash from a Context on its own. The setting name, digest
 * algorithm, per-byte format and platform label are each produced by a StringFogHolder decrypt
 * call at run time.
 */
package app.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.crypto2.StringFogHolder
import co.rendania.translation.auth.model.AuthTokenIssueRequest
import java.security.MessageDigest

class DeviceSignalsFactory(
    val keyManager: DeviceKeys = DeviceKeys()
) {
    /**
     * A null setting value becomes an empty string, so hashing still runs, over the package name
     * and a colon alone.
     */
    fun createSignals(context: Context): DeviceSignals {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(-62, -57, -66, -91, -126, -106, -120, -85, -54, -51),
                byteArrayOf(-93, -87, -38, -41, -19, -1, -20, -12)
            )
        ).orEmpty()

        // A failed package lookup or a null version name gives an empty appVersion instead of
        // throwing.
        val appVer = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()

        // The model string joins manufacturer and model with a space and then trims it, so a blank
        // field leaves no space at either end.
        return DeviceSignals(
            keyThumbprint = DeviceKeys.getKeyFingerprint(),
            vendorScopedIdHash = DeviceIdHasher.hashWithSalt(
                packageName = context.packageName,
                androidId = androidId
            ),
            profile = AuthTokenIssueRequest.Device.Profile(
                platform = StringFogHolder.stringFog.decrypt(
                    byteArrayOf(71, 54, 73, -96, -17, -2, 34),
                    byteArrayOf(38, 88, 45, -46, -128, -105, 70, 99)
                ),
                model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                osVersion = Build.VERSION.RELEASE.orEmpty(),
                appVersion = appVer
            )
        )
    }

    companion object DeviceIdHasher {
        /**
         * Reads the setting through its own decrypt call, turns null into an empty string and
         * hands it to hashWithSalt.
         */
        fun hashForContext(context: Context): String {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(-40, 124, -38, 48, -44, -110, 33, -108, -48, 118),
                    byteArrayOf(-71, 18, -66, 66, -69, -5, 69, -53)
                )
            ).orEmpty()
            return hashWithSalt(context.packageName, androidId)
        }

        // Hashes "packageName:androidId" so the raw device id never leaves the app.
        fun hashWithSalt(packageName: String, androidId: String): String =
            sha256Hex("$packageName:$androidId")

        fun sha256Hex(input: String): String {
            val digest = MessageDigest.getInstance(
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(59, 64, 35, 50, 113, -114, 77),
                    byteArrayOf(104, 8, 98, 31, 67, -69, 123, -64)
                )
            ).digest(input.toByteArray())
            // Each digest byte is formatted with the decrypted pattern, which is decrypted again
            // for every byte, and the pieces are concatenated with no separator.
            return digest.joinToString(separator = "") { b: Byte ->
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(-24, -24, 90, -47),
                    byteArrayOf(-51, -40, 104, -87, -26, 60, -100, 36)
                ).format(b)
            }
        }
    }
}
