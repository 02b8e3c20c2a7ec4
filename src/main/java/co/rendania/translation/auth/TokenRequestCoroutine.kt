/*
 * Requests a token, validates it, persists it, caches it in memory, logs diagnostics, and reports
 * the outcome to an AuthCallback. The caller's generation is compared with
 * AuthTokenManager.cacheGeneration before the record is persisted and again before the in-memory
 * cache is updated. A mismatch ends the function silently, without calling either callback method.
 * Any exception raised along the way becomes an onError call with code 2001102.
 */
package co.rendania.translation.auth

import android.content.Context
import android.os.SystemClock
import app.diagnosis2.PayloadBuilder
import cipher.StringCipherHolder
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.listener.AuthCallback
import session.SessionStore

/**
 * 执行token请求的核心逻辑
 * 包含异常处理、成功/失败分支处理等完整流程
 */
internal suspend fun runTokenRequest(
    repository: AuthTokenManager,
    account: String,
    apiKey: String,
    generation: Long,
    appContext: Context,
    extraParams: AuthTokenManager.AuthContext,
    callback: AuthCallback,
) {
    // Monotonic start time. Both branches subtract it to report durations, so wall-clock changes
    // do not affect them.
    val requestStartMs = SystemClock.elapsedRealtime()
    try {
        val resp = repository.requestToken(account, apiKey)
        // A token that is empty or only whitespace counts as a failure.
        val isEmptyToken = resp.userToken.isBlank()
        if (isEmptyToken) {
            // Throwing here routes a blank token through the same catch branch as network or
            // parsing errors.
            throw IllegalStateException(
                StringCipherHolder.stringFog.decrypt(
                    byteArrayOf(106, -58, -121, 43, 34, -44, -7, -114, 122, -37, -62, 48, 14, -128, -13, -120, 111, -63, -101),
                    byteArrayOf(31, -75, -30, 89, 125, -96, -106, -27),
                ),
            )
        }
        // 只允许请求期间无reset/新请求覆盖的情况下写入缓存
        if (AuthTokenManager.cacheGeneration.get() != generation) {
            // A stale response is dropped without calling onSuccess or onError.
            return
        }
        val packageName = appContext.packageName
        val contextTenantId = extraParams.contextTenantId
        val externalUserId = extraParams.externalUserId
        val installId = extraParams.installId
        // Issue time in whole seconds since the epoch, truncated, so 1_700_000_000_999 ms becomes
        // 1_700_000_000.
        val issuedAt = System.currentTimeMillis() / 1000
        AuthTokenSaver.saveAuthToken(resp, account, packageName, contextTenantId, externalUserId, installId, issuedAt)
        // The generation is checked again because it can change while saving. In that case the
        // persisted record stays, but the in-memory cache and SessionStore are not updated.
        if (AuthTokenManager.cacheGeneration.get() != generation) {
            return
        }
        // The memory cache and SessionStore are updated only after both generation checks pass.
        AuthTokenManager.cachedToken = resp
        SessionStore.saveToken(resp.userToken)
        SdkDiagnosisManager.logSdk(
            StringCipherHolder.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
            "auth.token.request.success durationMs=${SystemClock.elapsedRealtime() - requestStartMs} userId=${resp.userId} offlineAuthEnabled=${resp.offlineAuthEnabled}",
        )
        // The event payload's duration is measured again, so it can be slightly larger than the
        // one logged above.
        SdkDiagnosisManager.logSdkEvent(
            StringCipherHolder.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
            PayloadBuilder.buildDetailedPayload(
                StringCipherHolder.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                resp.userToken,
                account,
                extraParams.contextTenantId,
                resp.userId,
                resp.regionId,
                resp.roles,
                resp.scopes,
                resp.expiresIn.takeIf { value -> value > 0 },
                SystemClock.elapsedRealtime() - requestStartMs,
            ),
        )
        // If onSuccess itself throws, the catch below also calls onError.
        callback.onSuccess()
    } catch (e: Exception) {
        // 任意阶段错误都触发onError
        SdkDiagnosisManager.logSdk(
            StringCipherHolder.stringFog.decrypt(
                byteArrayOf(-17, -96, -45, 25, -120, 5, 8, -13, -44, -90, -20, 21, -108, 22, 32, -27, -59),
                byteArrayOf(-96, -50, -65, 112, -26, 96, 73, -122),
            ),
            "auth.token.request.failure durationMs=${SystemClock.elapsedRealtime() - requestStartMs} error=${e.message}",
            'E',
        )
        // Every failure gets this same fixed message and code. The original exception is kept as
        // the cause in the wrapped exception.
        val errorMessage =
            StringCipherHolder.stringFog.decrypt(
                byteArrayOf(-90, 96, 113, -55, -58, -39, 114, 32, -124, 116, 113, -56, -52, -39, 38, 47, -122, 124, 105, -60, -57),
                byteArrayOf(-25, 21, 5, -95, -93, -73, 6, 73),
            )
        // The same code 2001102 is passed to the callback and to the wrapped exception. Because
        // CancellationException is an Exception, coroutine cancellation also arrives here.
        callback.onError(2001102, TmkTranslationException.wrap(2001102, errorMessage, e))
    }
}
