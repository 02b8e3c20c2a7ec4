/*
 * Holds an OIDC session's token, expiry, user identity, roles and scopes, plus the request
 * identifiers it was issued for, as one immutable value.
 */
package co.rendania.translation.auth

/**
 * Every field has a default, so an instance can be built from any subset of values.
 */
internal data class PersistedOidcSession(
    val userToken: String = "",
    val expiresIn: Long = 0L,
    val userId: String = "",
    val tenantId: String? = null,
    val regionId: Int? = null,
    val roles: List<String> = emptyList(),
    val scopes: List<String> = emptyList(),
    val offlineAuthEnabled: Boolean = false,
    val clientId: String = "",
    val packageName: String = "",
    val requestTenantId: String = "",
    val requestExternalUserId: String = "",
    val requestInstallId: String = "",
    val issuedAt: Long = 0L,
)
