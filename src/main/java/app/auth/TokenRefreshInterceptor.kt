/*
 * Prepares every outgoing request with a random request ID, an authorization value and a set of
 * common headers, then makes one token-refresh retry when the response code is 400, 401 or 3000.
 * intercept reads SessionHolder.source and the stored user token from KvStore, and builds the
 * request through resolveAuthorization and addCommonHeaders. retryWithRefreshedToken fetches a new
 * token under AuthTokenManager.lock, closes the first response and proceeds with the rebuilt
 * request. When no retry happens, intercept returns the first response. If a session source exists
 * in that case, every translation channel's listener is also told the token expired.
 */
package app.auth

import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.AuthTokenManager
import co.rendania.translation.auth.SdkHeaderProvider
import app.constants.AppLabels
import app.constants.SdkHeaderSource
import app.constants.SessionHolder
import app.crypto2.StringFogHolder
import app.device.DeviceSignalsFactory
import app.keys.AppKeys
import app.privacy.LogForwarder
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import app.storage.KvStore
import java.util.UUID

/**
 * OkHttp 拦截器：补齐公共请求头，响应码为 400/401/3000 时刷新令牌并重试一次。
 */
class TokenRefreshInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The source is read once per call. When it is null, the request gets only the fixed
        // headers, retryWithRefreshedToken returns null and no listener is notified.
        val source = SessionHolder.source
        val request = chain.request()

        // 为每个请求生成随机 UUID 作为请求 ID
        val requestId = UUID.randomUUID().toString()
        LogForwarder.debug(LOG_TAG, "lingcast request header x-request-id:" + requestId)
        val requestWithId = request.newBuilder()
            .addHeader(sf(byteArrayOf(), byteArrayOf()), requestId)
            .build()

        // The stored token falls back to AppLabels.text when KvStore has no value, and it is used
        // only if the request carries no preset value for the header that resolveAuthorization
        // reads.
        val authorization = resolveAuthorization(
            request = requestWithId,
            token = KvStore.getString(AppKeys.userTokenKey, AppLabels.text)
        )
        val requestBuilder = requestWithId.newBuilder()
            .header(sf(byteArrayOf(), byteArrayOf()), authorization)
        addCommonHeaders(requestBuilder, source)
        val response = chain.proceed(requestBuilder.build())

        val code = response.code
        val shouldRefresh = code == 400 || code == 401 || code == 3000
        // 请求已带该头时不再刷新重试
        if (!shouldRefresh || requestWithId.header(authHeaderName) != null) {
            return response
        }

        // Null covers three cases: no session source, a blank or missing refreshed token, or an
        // exception during the refresh or the retry.
        val refreshedResponse = retryWithRefreshedToken(chain, requestWithId, response)
        if (refreshedResponse != null) {
            return refreshedResponse
        }

        // The notification goes to every registered channel, and a channel with a null listener is
        // skipped through the safe call.
        if (source != null) {
            TmkTranslationChannel.channelList.forEach { channel ->
                channel.translationListener?.onError(
                    ErrorCodes.TOKEN_EXPIRED,
                    sf(
                        byteArrayOf(-33, -98, -35, -55, -41, -84, -24, -10, -37, -104, -60, -55, -35),
                        byteArrayOf(-117, -47, -106, -116, -103, -13, -83, -82)
                    )
                )
            }
        }
        return response
    }

    companion object {
        /**
         * Companion fields are decoded when the companion is initialised, so StringFogHolder.impl
         * must be usable before this class is first touched.
         */
        @JvmField
        val LOG_TAG: String = sf(
            byteArrayOf(-16, 40, 10, 81, -24, 95, -9, -12, -34, 51, 54, 68, -11, 65, 60, 60, 25, -91, -54, -113, 121, -74, 114),
            byteArrayOf(-65, 67, 66, 37, -100, 47, -38, -73)
        )

        @JvmField
        val authHeaderName: String = sf(
            byteArrayOf(),
            byteArrayOf(-77, 105, 62, -10, 107, -111, -38, -2)
        )

        private fun sf(data: ByteArray, key: ByteArray): String = StringFogHolder.impl.decrypt(data, key)

        /**
         * Returns the retried response whatever its code. A second 401 is handed back without
         * further refresh.
         */
        fun retryWithRefreshedToken(
            chain: Interceptor.Chain,
            request: Request,
            previous: Response
        ): Response? {
            val source = SessionHolder.source ?: return null
            return try {
                // The shared lock keeps threads from running fetchToken at the same time. Each
                // waiting thread still runs its own fetch once it gets the lock.
                val refreshedResponse = synchronized(AuthTokenManager.lock) {
                    AuthTokenManager().fetchToken()
                }
                // takeIf turns a blank token into null, so a token such as "  " ends the retry the
                // same way a missing one does.
                val refreshedToken = refreshedResponse.userToken?.takeIf { it.isNotBlank() } ?: return null
                val retryBuilder = request.newBuilder()
                    .header(
                        authHeaderName,
                        sf(byteArrayOf(-94), byteArrayOf(-109, -76, 89, 29, -105, 48, 4, 28))
                    )
                    .header(sf(byteArrayOf(), byteArrayOf()), "Bearer " + refreshedToken)
                // Common headers are applied again, so provider headers also reach the retried
                // request.
                addCommonHeaders(retryBuilder, source)
                LogForwarder.info(
                    LOG_TAG,
                    sf(
                        byteArrayOf(
                            -114, -77, -42, -10, 51, 22, -87, 126, -52, -78, -54, -12, 56, 29, -6, 127, -119, -96, -41, -6,
                            46, 27, -65, 105, -64, -26, -41, -6, 41, 1, -93, 45, -98, -93, -44, -22, 56, 0, -82
                        ),
                        byteArrayOf(-20, -58, -91, -97, 93, 115, -38, 13)
                    )
                )
                // The chain takes a new request only once the previous response is closed.
                previous.close()
                chain.proceed(retryBuilder.build())
            } catch (error: Exception) {
                // Any Exception, thrown by either the fetch or the retry, is logged and mapped to
                // null, and intercept then falls back to its first response.
                LogForwarder.warn(LOG_TAG, "business token refresh failed: " + error.message)
                null
            }
        }

        fun addCommonHeaders(
            builder: Request.Builder,
            source: SdkHeaderSource?
        ) {
            // header() replaces any existing value with the same name, so calling this twice on
            // one builder leaves one copy of each header.
            builder
                .header(
                    sf(
                        byteArrayOf(-33, 40, 22, -32, -47, 4, 6, 124, -25, 36, 86, -48, -55, 4, 0, 37, -54, 38, 30, -21, -50),
                        byteArrayOf(-117, 65, 123, -123, -70, 97, 114, 8)
                    ),
                    sf(byteArrayOf(), byteArrayOf(-105, 26, -104, 55, 106, 70, 58, -38))
                )
                .header(
                    sf(
                        byteArrayOf(21, 80, -22, 63, -69, 46, 40, 43, 45, 92, -86, 30, -75, 61, 53, 60, 36, 20, -54, 53, -76, 46, 48),
                        byteArrayOf(65, 57, -121, 90, -48, 75, 92, 95)
                    ),
                    ""
                )
                .header(
                    sf(
                        byteArrayOf(-102, -119, -3, 38, 96, 71, -45, -30, -94, -123, -67, 7, 110, 84, -50, -11, -85, -51, -35, 44, 111, 71),
                        byteArrayOf(-50, -32, -112, 67, 11, 34, -89, -106)
                    ),
                    ""
                )

            // Without a source, neither the device hash nor the provider headers are added.
            if (source == null) {
                return
            }

            // The device hash is computed from the SDK's context on every call.
            builder.header(
                sf(
                    byteArrayOf(42, -124, -58, -47, -22, -34, -34, -12, 18, -120, -122, -16, -28, -51, -61, -29, 27, -64, -30, -48),
                    byteArrayOf(126, -19, -85, -76, -127, -69, -86, -128)
                ),
                DeviceSignalsFactory.hashForContext(TmkTranslationSDK.getContext())
            )
            // 业务侧自定义 headers 可能覆盖以上默认值，优先级以后提供者为准。
            val headers = (source as SdkHeaderProvider).buildHeaders()
            // Entries are applied in the map's iteration order with header(), so a provider entry
            // replaces a default set above, or an earlier entry, that has the same name.
            headers.forEach { (name, value) ->
                builder.header(name, value)
            }
        }

        fun resolveAuthorization(
            request: Request,
            token: String
        ): String {
            val presetAuthorization = request.header(
                sf(
                    byteArrayOf(45, -118, -101, 81, -19, -127, -60, -25, 13, -117, -122, 86, -20),
                    byteArrayOf(108, -1, -17, 57, -126, -13, -83, -99)
                )
            )
            // A preset header on the request wins; otherwise the token is prefixed, so the token
            // "abc" yields "Bearer abc".
            return presetAuthorization ?: ("Bearer " + token)
        }
    }
}
