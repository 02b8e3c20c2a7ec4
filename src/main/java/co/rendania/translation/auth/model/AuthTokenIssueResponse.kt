/*
 * Token issue response read by Gson. Because every parameter has a default, Kotlin generates a
 * no-argument constructor, so any key missing from the JSON keeps its default. Missing user_token
 * stays empty, missing expires_in stays 0, and tenant and region stay null.
 */
package co.rendania.translation.auth.model

import com.google.gson.annotations.SerializedName

data class AuthTokenIssueResponse(
    @SerializedName("user_token") val userToken: String = "",
    @SerializedName("expires_in") val expiresIn: Long = 0,
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("tenant_id") val tenantId: String? = null,
    @SerializedName("region_id") val regionId: Int? = null,
    @SerializedName("roles") val roles: List<String> = emptyList(),
    @SerializedName("scopes") val scopes: List<String> = emptyList(),
    @SerializedName("offline_auth_enabled") val offlineAuthEnabled: Boolean = false
)
