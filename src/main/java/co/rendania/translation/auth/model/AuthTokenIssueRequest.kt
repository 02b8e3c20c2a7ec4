/*
 * Request body for issuing an auth token, shaped for Gson. SerializedName maps each property to a
 * snake_case JSON key, and nested objects become nested JSON objects: device, then its profile,
 * plus app_binding. The external user id and install id default to null, and a default Gson
 * instance leaves null fields out of the output.
 */
package co.rendania.translation.auth.model

import com.google.gson.annotations.SerializedName

data class AuthTokenIssueRequest(
    @SerializedName("device") val device: Device,
    @SerializedName("app_binding") val appBinding: AppBinding,
    @SerializedName("external_user_id") val externalUserId: String? = null,
    @SerializedName("install_id") val installId: String? = null
) {
    /**
     * The thumbprint and hash are taken as finished strings; nothing here computes them.
     */
    data class Device(
        @SerializedName("key_thumbprint") val keyThumbprint: String,
        @SerializedName("vendor_scoped_id_hash") val vendorScopedIdHash: String,
        @SerializedName("profile") val profile: Profile
    ) {
        data class Profile(
            @SerializedName("platform") val platform: String,
            @SerializedName("model") val model: String,
            @SerializedName("os_version") val osVersion: String,
            @SerializedName("app_version") val appVersion: String
        )
    }

    /**
     * The platform is set here separately from Profile.platform.
     */
    data class AppBinding(
        @SerializedName("platform") val platform: String,
        @SerializedName("bundle_identifier") val bundleIdentifier: String
    )
}
