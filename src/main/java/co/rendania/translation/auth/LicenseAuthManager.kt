/*
 * Offline licence side of auth verification. checkLicense (LicenseCheckCoroutine.kt) checks the
 * cached licence and issueToken (TokenIssueCoroutine.kt) has one issued for the user token; both
 * go through repository and end here: updateCachedLicense keeps the capability of the last
 * check, reportLicenseResult / reportLicenseException answer the AuthCallback.
 */
package co.rendania.translation.auth

import android.os.SystemClock
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.auth.license.LicenseManager
import co.rendania.translation.auth.license.OfflineCapability
import co.rendania.translation.listener.AuthCallback

object LicenseAuthManager {
    private const val LOG_TAG = "LicenseAuthManager"

    @JvmField
    val repository = LicenseManager()

    /** Built on each use, so it carries the current config's tags. */
    val tokenProvider: AuthTokenManager get() = AuthTokenManager()

    @Volatile
    var cachedLicense: OfflineCapability? = null
        private set

    /** Keeps the capability of the check started at [startedAt]; null when it failed. */
    fun updateCachedLicense(startedAt: Long, capability: OfflineCapability?) {
        cachedLicense = capability
    }

    fun logAuthEvent(event: String, vararg details: Any?) {
        SdkDiagnosisManager.logSdk(LOG_TAG, (listOf(event) + details).joinToString(" "))
    }

    fun reportLicenseResult(capability: OfflineCapability, startedAt: Long, startedRealtime: Long, callback: AuthCallback?) {
        val durationMs = SystemClock.elapsedRealtime() - startedRealtime
        logAuthEvent("auth.license.request.result", "durationMs=$durationMs", "status=${capability.authStatus.diagnosticSummary}", "usable=${capability.isUsable}")
        if (capability.isUsable) {
            updateCachedLicense(startedAt, capability)
            callback?.onSuccess()
        } else {
            updateCachedLicense(startedAt, null)
            val error = capability.buildLicenseException()
            callback?.onError(error.errorCode, error)
        }
    }

    fun reportLicenseException(throwable: Exception, startedRealtime: Long, callback: AuthCallback?) {
        val durationMs = SystemClock.elapsedRealtime() - startedRealtime
        logAuthEvent("auth.license.request.failure", "durationMs=$durationMs", "error=${throwable.message}")
        callback?.onError(TmkTranslationException.ErrorCodes.AUTHENTICATION_FAILED, throwable)
    }

    /** Why a licence the engine took cannot be used: its failed status, or its expiry / missing file. */
    fun OfflineCapability.buildLicenseException(): TmkTranslationException = TmkTranslationException(
        TmkTranslationException.ErrorCodes.AUTHENTICATION_FAILED,
        "offline license unusable: status=${authStatus.diagnosticSummary} expiresAt=$expiresAtEpochSec reason=$failureReason",
    )
}
