/*
 * Asks the licence service for a licence with a bearer token.
 */
package co.rendania.translation.auth.license

import co.rendania.translation.auth.model.LicenseIssueRequest
import co.rendania.translation.auth.model.LicenseIssueResponse

interface LicenseIssuer {
    fun issueLicense(bearer: String, request: LicenseIssueRequest): LicenseIssueResponse
}
