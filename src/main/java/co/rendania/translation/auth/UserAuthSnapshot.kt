/*
 * Immutable view of a user's auth state: token, separate online and offline results, and offline
 * capability.
 */
package co.rendania.translation.auth

import co.rendania.translation.auth.license.OfflineCapability

data class UserAuthSnapshot(
    val token: String? = null,
    val onlineAuth: AuthResult = AuthResult.Ready,
    val offlineAuth: AuthResult = AuthResult.Ready,
    val offlineCapability: OfflineCapability? = null,
)
