/*
 * Stores a freshly issued auth token together with the request context that produced it, as one
 * JSON record in KvStore. saveAuthToken first writes an empty string under authTokenResetKey, then
 * builds a PersistedOidcSession from the response plus normalized request fields, and serializes
 * it with the shared Gson instance under authTokenKey.
 */
package co.rendania.translation.auth

import cipher.StringCipherHolder
import co.rendania.translation.auth.model.AuthTokenIssueResponse
import com.google.gson.Gson
import app.storage.KvStore

/**
 * 认证信息保存器
 * 负责将Token和相关认证信息保存到本地存储
 */
internal object AuthTokenSaver {
    /**
     * Storage key for the serialized session record, produced once at object initialization by
     * StringCipherHolder.stringFog.decrypt.
     */
    @JvmField
    val authTokenKey: String =
        StringCipherHolder.stringFog.decrypt(
            byteArrayOf(-117, 98, -1, 3, -104, -29, -123, 39, -96, 124, -15, 47, -124, -29, -114, 42, -96, 121, -90),
            byteArrayOf(-1, 15, -108, 92, -9, -118, -31, 68),
        )

    @JvmField
    val authTokenResetKey: String =
        StringCipherHolder.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(-71, -15, -101, -36, -83, -23, -128, -118),
        )

    /**
     * One Gson instance shared by every save call instead of creating one per call.
     */
    @JvmField
    val gson = Gson()

    /**
     * 保存认证token和相关信息
     */
    @JvmStatic
    fun saveAuthToken(
        response: AuthTokenIssueResponse,
        account: String,
        packageName: String,
        contextTenantId: String?,
        externalUserId: String?,
        installId: String?,
        issuedAt: Long,
    ) {
        // This empty string is written under the reset key before the new session record is
        // written.
        KvStore.putString(authTokenResetKey, "")
        // Response fields are copied unchanged, while caller values are trimmed and absent
        // optionals become empty strings, so " abc " becomes "abc" and a null installId becomes
        // "".
        val tokenData =
            PersistedOidcSession(
                userToken = response.userToken,
                expiresIn = response.expiresIn,
                userId = response.userId,
                tenantId = response.tenantId,
                regionId = response.regionId,
                roles = response.roles,
                scopes = response.scopes,
                offlineAuthEnabled = response.offlineAuthEnabled,
                clientId = account.trim(),
                packageName = packageName.trim(),
                requestTenantId = contextTenantId?.trim().orEmpty(),
                requestExternalUserId = externalUserId?.trim().orEmpty(),
                requestInstallId = installId?.trim().orEmpty(),
                issuedAt = issuedAt,
            )
        // The JSON form of the whole record is written as a single string value.
        KvStore.putString(authTokenKey, gson.toJson(tokenData))
    }
}
