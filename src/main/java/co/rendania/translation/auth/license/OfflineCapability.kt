/*
 * Describes which offline translation a license allows and whether it can be used right now.
 */
package co.rendania.translation.auth.license

import co.rendania.offlinesdk.OfflineLicenseApplyStatus
import java.io.File

data class OfflineCapability(
    val authStatus: OfflineLicenseApplyStatus,
    val languagePairs: Set<OfflineLanguagePair> = emptySet(),
    val includedModelIds: Set<String> = emptySet(),
    val expiresAtEpochSec: Long?,
    val modelBundleVersion: String?,
    val licenseId: String? = null,
    val licenseFilePath: String,
    val failureReason: String? = null,
) {
    /**
     * Recomputed on every read, with a disk check each time. It needs a successful status, an
     * existing license file and an unreached expiry; a null expiry never expires.
     */
    val isUsable: Boolean
        get() {
            // Now is truncated to whole seconds, so an expiry of 1000 counts as expired from
            // 1000000 ms onward.
            val noteExpired = expiresAtEpochSec != null &&
                    expiresAtEpochSec <= System.currentTimeMillis() / 1000L
            return authStatus.isSuccess &&
                    File(licenseFilePath).exists() &&
                    !noteExpired
        }
}
