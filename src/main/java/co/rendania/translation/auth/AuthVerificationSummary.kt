/*
 * Bundles online and offline auth outcomes with the verified token, offline capability and raw
 * online result.
 */
package co.rendania.translation.auth

import co.rendania.translation.auth.license.OfflineCapability

data class AuthVerificationSummary(
    val onlineAuth: AuthResult,
    val offlineAuth: AuthResult,
    val verifiedToken: String?,
    val offlineCapability: OfflineCapability?,
    val result: Result<Any?>
)
