/*
 * Reply to a license issue request, filled in from JSON by Gson.
 */
package co.rendania.translation.auth.model

import com.google.gson.annotations.SerializedName

data class LicenseIssueResponse(
    @SerializedName("license") val license: String = "",
    @SerializedName(value = "license_id", alternate = ["licenseId"]) val licenseId: String? = null,
)
