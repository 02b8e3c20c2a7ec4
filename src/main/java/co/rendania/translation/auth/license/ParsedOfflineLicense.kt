/*
 * Fields of a parsed offline license, where expiry, bundle version and id may be null.
 */
package co.rendania.translation.auth.license

data class ParsedOfflineLicense(
    val languagePairs: Set<OfflineLanguagePair>,
    val includedModelIds: Set<String>,
    val expiresAtEpochSec: Long?,
    val modelBundleVersion: String?,
    val licenseId: String?,
)
