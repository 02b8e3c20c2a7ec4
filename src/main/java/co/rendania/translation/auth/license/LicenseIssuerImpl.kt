/*
 * Issues a license through LicenseApi for a bearer token, so LicenseIssuer callers never depend on
 * the API directly.
 */
package co.rendania.translation.auth.license

import auth.api.LicenseApi
import co.rendania.translation.auth.model.LicenseIssueRequest
import co.rendania.translation.auth.model.LicenseIssueResponse

internal object LicenseIssuerImpl : LicenseIssuer {
    override fun issueLicense(bearer: String, request: LicenseIssueRequest): LicenseIssueResponse {
        return LicenseApi.issueLicense(bearer, request)
    }
}
