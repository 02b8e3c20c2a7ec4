/*
 * Issues the online user token. requestToken builds the request body from the device signals,
 * signs it with the app secret and posts it through AuthTokenApi; fetchToken does that with the
 * credentials the SDK was initialised with and keeps the result. The companion holds the last
 * issued token, the lock token refreshes run under and the generation that clearToken bumps, so a
 * request started before it is not cached (runTokenRequest).
 */
package co.rendania.translation.auth

import app.crypto.HmacSigner
import app.device.DeviceSignalsFactory
import auth.api.AuthTokenApi
import auth.token.AuthTokenIssueHeaders
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.model.AuthTokenIssueRequest
import co.rendania.translation.auth.model.AuthTokenIssueResponse
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import session.SessionStore

class AuthTokenManager(private val authContext: AuthContext = AuthContext.fromConfig()) {

    /** Upstream tags sent with the token request (TmkTransGlobalConfig.setOnlineAuthContext). */
    data class AuthContext(
        val contextTenantId: String?,
        val externalUserId: String?,
        val installId: String?,
    ) {
        companion object {
            fun fromConfig(): AuthContext = TmkTranslationSDK.config.let {
                AuthContext(it?.tenantId, it?.externalUserId, it?.installId)
            }
        }
    }

    /**
     * Signature: Base64 of HmacSigner.hmac(apiKey, "account\ntimestamp\nnonce\nbody"), timestamp
     * in epoch seconds, nonce a random UUID.
     */
    fun requestToken(account: String, apiKey: String): AuthTokenIssueResponse {
        val appContext = TmkTranslationSDK.getContext()
        val signals = DeviceSignalsFactory().createSignals(appContext)
        val request = AuthTokenIssueRequest(
            device = AuthTokenIssueRequest.Device(signals.keyThumbprint, signals.vendorScopedIdHash, signals.profile),
            appBinding = AuthTokenIssueRequest.AppBinding(signals.profile.platform, appContext.packageName),
            externalUserId = authContext.externalUserId,
            installId = authContext.installId,
        )
        val bodyJson = AuthTokenSaver.gson.toJson(request)
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        val nonce = UUID.randomUUID().toString()
        val signature = Base64.getEncoder().encodeToString(
            HmacSigner.hmac(apiKey.toByteArray(), "$account\n$timestamp\n$nonce\n$bodyJson".toByteArray()),
        )
        val headers = AuthTokenIssueHeaders(account, authContext.contextTenantId, timestamp, nonce, signature)
        return AuthTokenApi.issueToken(headers, bodyJson)
    }

    /** Issues a new token for the configured credentials and makes it the current one. */
    fun fetchToken(): AuthTokenIssueResponse {
        val config = TmkTranslationSDK.config
        val response = requestToken(config?.appId.orEmpty(), config?.appSecret.orEmpty())
        cachedToken = response
        SessionStore.saveToken(response.userToken)
        return response
    }

    /** Drops the held token; requests started before this are not cached. */
    fun clearToken() {
        cacheGeneration.incrementAndGet()
        cachedToken = null
    }

    /** The held token, or a newly issued one when none is held. */
    fun currentToken(): AuthTokenIssueResponse = cachedToken ?: fetchToken()

    companion object {
        @JvmField
        val lock = Any()

        @JvmField
        val cacheGeneration = AtomicLong()

        @Volatile
        @JvmStatic
        var cachedToken: AuthTokenIssueResponse? = null
    }
}

/** A token of an account with offline auth enabled may be lent to the licence request. */
internal val AuthTokenIssueResponse.loanMode: Boolean get() = offlineAuthEnabled
