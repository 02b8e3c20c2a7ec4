/*
 * Supplies SDK request headers from a volatile snapshot of device model and mode plus the SDK
 * version; callers replace the whole snapshot and each buildHeaders call reads it once.
 */
package co.rendania.translation.auth

import co.rendania.translation.TmkTranslationSDK
import crypto.StringCipherHolder
import app.constants.SdkHeaderSource

/**
 * Builds the header map from the current device headers and the SDK version.
 */
internal object SdkHeaderProvider : SdkHeaderSource {
    @JvmField
    @Volatile
    var headers = DeviceHeaders()

    data class DeviceHeaders(
        val model: String = "",
        val mode: String = "",
    )

    override fun buildHeaders(): Map<String, String> {
        // Reading the field once keeps model and mode from the same snapshot even if another
        // thread swaps it during the build.
        val current = headers
        val cipher = StringCipherHolder.cipher
        // Header names are decrypted on each call, and the version gets a leading v, so a version
        // of 1.2.0 is sent as v1.2.0.
        return mapOf(
            cipher.decrypt(byteArrayOf(17, 111, -108, -53, 103, 72, 124, -31, 41, 99, -44, -22, 105, 91, 97, -10, 32, 43, -76, -63, 104, 72, 100), byteArrayOf(69, 6, -7, -82, 12, 45, 8, -107)) to current.model,
            cipher.decrypt(byteArrayOf(99, 105, 70, 103, 1, -37, 12, 111, 91, 101, 6, 70, 15, -56, 17, 120, 82, 45, 102, 109, 14, -37), byteArrayOf(55, 0, 43, 2, 106, -66, 120, 27)) to current.mode,
            cipher.decrypt(byteArrayOf(96, -113, -53, -70, -91, -68, 32, 51, 98, -121, -46, -28, -97, -105, 5), byteArrayOf(52, -30, -96, -105, -10, -8, 107, 30)) to "v${TmkTranslationSDK.getSdkVersion()}",
        )
    }
}
