/*
 * Bundles online and offline auth outcomes with the verified token, offline capability and raw
 * online result.
 */
package co.rendania.translation.auth

import co.rendania.translation.auth.license.OfflineCapability

data class AuthVerificationSummary(
    val online: AuthResult,
    val offline: AuthResult,
    val onlineToken: String?,
    val offlineCapability: OfflineCapability?,
    val rawResult: Result<Any?>
)
