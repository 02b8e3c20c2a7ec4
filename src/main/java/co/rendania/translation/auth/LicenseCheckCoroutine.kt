/*
 * Checks the locally stored license for a business app key and answers through a Result callback.
 * No stored license gives success(false). A usable license is cached and gives success(true). An
 * unusable license fails with its own license exception. Any thrown exception sets the cached
 * license to null and fails with code 2001102, wrapping the cause.
 */
package co.rendania.translation.auth

import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationSDK
import crypto.StringCipherHolder

internal fun LicenseAuthManager.checkLicense(
    businessAppKey: String,
    callback: (Result<Boolean>) -> Unit,
    startedAt: Long,
) {
    try {
        val payload = repository.resolveLicense(TmkTranslationSDK.getContext(), businessAppKey)
        // A missing license counts as a successful false, not as a failure.
        if (payload == null) {
            callback(Result.success(false))
        } else {
            val capability = payload
            if (capability.isUsable) {
                LicenseAuthManager.updateCachedLicense(startedAt, capability)
                callback(Result.success(true))
            } else {
                callback(Result.failure(capability.buildLicenseException()))
            }
        }
    } catch (throwable: Exception) {
        // The cache is cleared before the callback runs, so the callback never sees a license left
        // from an earlier check.
        LicenseAuthManager.updateCachedLicense(startedAt, null)
        val message = StringCipherHolder.cipher.decrypt(
            byteArrayOf(-14, -120, 20, 15, -6, 73, 44, -32, -15, -121, 17, 6, -3, 84, 44, -32, -36, -101, 6, 11, -77, 65, 40, -87, -47, -117, 22),
            byteArrayOf(-67, -18, 114, 99, -109, 39, 73, -64),
        )
        callback(
            Result.failure(
                TmkTranslationException.wrap(
                    2001102,
                    message,
                    throwable,
                ),
            ),
        )
    }
}
