/*
 * Gson maps the token endpoint's snake_case JSON onto these properties through @SerializedName.
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor, and
 * Gson fills in only the keys the body carries. Absent keys keep these values, such as an empty
 * token, zero expires_in and empty role and scope lists. sdk_auth alone becomes null when its
 * object is missing.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * Get token response
 *
 * "user_token": "usr_abc123xyz",
 * "expires_in": 1999,
 * "user_id": "usr_2",
 * "tenant_id": "tenant_456",
 * "region_id": 5,
 * "app_package_name": "com.example.app",
 * "offline_auth_enabled": false,
 * "roles": ["user", "admin"],
 * "scopes": ["read", "write"],
 * "sdk_auth": {
 *   "time_ms": 1776407297235,
 *   "encrypted_content": "encrypted string",
 *   "key_version": "v1"
 * }
 */
data class GetTokenRes(
    @SerializedName("user_token")
    val user_token: String = "",
    @SerializedName("expires_in")
    val expires_in: Long = 0L,
    @SerializedName("user_id")
    val user_id: String = "",
    @SerializedName("tenant_id")
    val tenant_id: String = "",
    @SerializedName("region_id")
    val region_id: Int = 0,
    @SerializedName("app_package_name")
    val app_package_name: String = "",
    @SerializedName("offline_auth_enabled")
    val offline_auth_enabled: Boolean = false,
    @SerializedName("roles")
    val roles: List<String> = emptyList(),
    @SerializedName("scopes")
    val scopes: List<String> = emptyList(),
    @SerializedName("sdk_auth")
    val sdk_auth: SdkAuth? = null
){
    /**
     * Holds the nested sdk_auth object. encrypted_content is kept exactly as the string received,
     * and nothing in these classes reads or decrypts it.
     */
    data class SdkAuth(
        @SerializedName("time_ms")
        val time_ms: Long = 0L,
        @SerializedName("encrypted_content")
        val encrypted_content: String = "",
        @SerializedName("key_version")
        val key_version: String = ""
    )
}
