/*
 * Request body for issuing a license, which Gson writes under snake_case JSON keys.
 */
package co.rendania.translation.auth.model

import com.google.gson.annotations.SerializedName

/**
 * The app binding reuses the nested type from AuthTokenIssueRequest, not a type of its own.
 */
data class LicenseIssueRequest(
    @SerializedName("device_public_key")
    val devicePublicKey: String,
    @SerializedName("app_binding")
    val appBinding: AuthTokenIssueRequest.AppBinding,
    @SerializedName("model_bundle_version")
    val modelBundleVersion: String
)
