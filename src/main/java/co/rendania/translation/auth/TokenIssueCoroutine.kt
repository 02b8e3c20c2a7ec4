/*
 * Turns an issued token response into a loaded license and reports the outcome through the
 * callback. It first loads the license with the response's user token. On a remote auth failure it
 * logs, clears the stored token and reads the provider's current token. On a business rejection it
 * logs a warning and reads that token too. In both cases it retries once with that token only if
 * it is in loan mode and non-blank, and otherwise rethrows. Any exception that escapes sets the
 * cached license to null and is reported as an error.
 */
package co.rendania.translation.auth

import android.os.SystemClock
import auth.api.BusinessException
import auth.api.RemoteAuthException
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.model.AuthTokenIssueResponse
import co.rendania.translation.listener.AuthCallback
import crypto.StringCipherHolder

internal fun LicenseAuthManager.issueToken(
    response: AuthTokenIssueResponse,
    businessAppKey: String,
    startedAt: Long,
    callback: AuthCallback?,
) {
    // This monotonic start time measures the load without being affected by wall-clock changes,
    // while startedAt is passed on unchanged to the reporting and cache calls.
    val startedRealtime = SystemClock.elapsedRealtime()
    try {
        val capability =
            try {
                repository.requestLicense(TmkTranslationSDK.getContext(), response.userToken, businessAppKey)
            } catch (throwable: RemoteAuthException) {
                val cipher = StringCipherHolder.cipher
                logAuthEvent(
                    cipher.decrypt(
                        byteArrayOf(-28, -39, 57, -13, -10, 59, -68, 89, -32, -62, 62, -2, -10, 102, -27, 10, -78, -13, 63, -2, -69, 50, -68, 76, -32, -56),
                        byteArrayOf(-123, -84, 77, -101, -40, 87, -43, 58),
                    ),
                    throwable.code,
                    throwable.reason,
                )
                tokenProvider.clearToken()
                logAuthEvent(
                    cipher.decrypt(
                        byteArrayOf(-117, -94, 19, -70, -51, 10, -127, 95, -113, -71, 73, -79, -126, 29, -122, 81, -75, -76, 11, -73, -126, 12, -117, 80),
                        byteArrayOf(-22, -41, 103, -46, -29, 126, -18, 52),
                    ),
                )
                val cachedToken = tokenProvider.currentToken()
                logAuthEvent(
                    cipher.decrypt(
                        byteArrayOf(102, -60, 67, -69, -79, 77, -52, 88, 98, -33, 25, -95, -6, 95, -47, 86, 116, -39, 82, -73),
                        byteArrayOf(7, -79, 55, -45, -97, 57, -93, 51),
                    ),
                )
                // Retry with the token currently held, if there is a usable one
                if (cachedToken.loanMode && cachedToken.userToken.isNotBlank()) {
                    // If this retry fails, nothing here catches it, so it goes straight to the
                    // outer handler and no further attempt is made.
                    repository.requestLicense(TmkTranslationSDK.getContext(), cachedToken.userToken, businessAppKey)
                } else {
                    // Rethrowing the original exception sends the remote failure, not a cache
                    // miss, to the outer catch.
                    throw throwable
                }
            } catch (throwable: BusinessException) {
                SdkDiagnosisManager.logSdk(
                    StringCipherHolder.cipher.decrypt(
                        byteArrayOf(-45, 45, 8, -39, -69, 94, -48, -34, -23, 63, 6, -26, -73, 66, -61, -10, -1, 46),
                        byteArrayOf(-100, 75, 110, -75, -46, 48, -75, -97),
                    ),
                    "auth.license.token_rejected businessCode=${throwable.businessCode}; refresh and retry",
                    'W',
                )
                val cachedToken = tokenProvider.currentToken()
                if (cachedToken.loanMode && cachedToken.userToken.isNotBlank()) {
                    // The retry rules match the remote-failure branch, but the stored token is not
                    // cleared first.
                    repository.requestLicense(TmkTranslationSDK.getContext(), cachedToken.userToken, businessAppKey)
                } else {
                    throw throwable
                }
            }
        reportLicenseResult(capability, startedAt, startedRealtime, callback)
    } catch (throwable: Exception) {
        // This runs before the error callback, so the callback sees the cache already set to null.
        LicenseAuthManager.updateCachedLicense(startedAt, null)
        reportLicenseException(throwable, startedRealtime, callback)
    }
}
