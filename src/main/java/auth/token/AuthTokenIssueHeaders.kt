/*
 * Signed header values for a token request; tenantId may be absent.
 */
package auth.token

internal data class AuthTokenIssueHeaders(
    val clientId: String,
    val tenantId: String?,
    val timestamp: String,
    val nonce: String,
    val signature: String
)
