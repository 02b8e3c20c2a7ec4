/*
 * Requests an auth token by sending a caller-built JSON body to the token endpoint, together with
 * the client id, timestamp, nonce and signature taken from AuthTokenIssueHeaders, plus a tenant
 * header when one is given. The call runs synchronously on ApiClient.httpClient, so it blocks the
 * calling thread until the response arrives. The reply is read as a BaseResponse envelope. An HTTP
 * failure or a nonzero business code becomes an IllegalStateException; otherwise the envelope's
 * data is returned. toJson uses the same Gson instance so callers can build body fields.
 */
package auth.api

import app.crypto2.StringFogHolder
import app.net2.ApiClient
import app.privacy.LogMasker
import auth.token.AuthTokenIssueHeaders
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.translation.auth.model.AuthTokenIssueResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object AuthTokenApi {
    /**
     * Endpoint path, decoded once when the object is first used; ApiUrls.buildUrl joins it to the
     * engine base URL on every call.
     */
    private val baseUrl: String =
        StringFogHolder.Decryptor.decrypt(
            byteArrayOf(
                3,
                54,
                105,
                -98,
                -97,
                -65,
                63,
                -78,
                9,
                49,
                126,
                -46,
                -39,
                -72,
                35,
                -84,
                9,
            ),
            byteArrayOf(108, 95, 13, -3, -80, -53, 80, -39),
        )

    /**
     * Decoded and parsed once at initialization, and used as the content type of the JSON request
     * body.
     */
    private val jsonMediaType: MediaType =
        StringFogHolder.Decryptor.decrypt(
            byteArrayOf(
                -21,
                -121,
                63,
                79,
                22,
                88,
                -66,
                -71,
                -29,
                -104,
                33,
                12,
                21,
                72,
                -80,
                -93,
                -79,
                -41,
                44,
                75,
                30,
                73,
                -84,
                -88,
                -2,
                -54,
                58,
                87,
                25,
                22,
                -25,
            ),
            byteArrayOf(-118, -9, 79, 35, 127, 59, -33, -51),
        ).toMediaType()
    /**
     * One Gson instance is shared by request encoding, response parsing and toJson.
     */
    private val gson = Gson()

    fun issueToken(
        headers: AuthTokenIssueHeaders,
        bodyJson: String
    ): AuthTokenIssueResponse {
        // The base URL is read on every call, so a change to ServerConfig takes effect on the next
        // request.
        val url = ApiUrls.buildUrl(baseUrl)
        val request = Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody(jsonMediaType))
            .addHeader(
                StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()),
                StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()),
            )
            .addHeader(StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()), headers.clientId)
            .addHeader(StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()), headers.timestamp)
            .addHeader(StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()), headers.nonce)
            .addHeader(StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()), headers.signature)
            .apply {
                // A null, empty or whitespace-only tenant id is dropped, so the tenant header is
                // sent only with a real value.
                val tenantId = headers.tenantId?.takeIf { it.isNotBlank() }
                if (tenantId != null) {
                    addHeader(
                        StringFogHolder.Decryptor.decrypt(
                            byteArrayOf(),
                            byteArrayOf(-53, 25, -98, -7, 101, -115, -25, 105),
                        ),
                        tenantId,
                    )
                }
            }
            .build()
        // use closes the response even when one of the checks below throws.
        ApiClient.httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The body is passed through LogMasker before it goes into the exception text,
                // because the message can reach logs.
                throw IllegalStateException("Auth token issue failed: http=${response.code} body=${LogMasker.maskSensitive(body)}")
            }
            // The anonymous TypeToken keeps the generic argument, so Gson builds data as
            // AuthTokenIssueResponse and not as a map.
            val type = object : TypeToken<BaseResponse<AuthTokenIssueResponse>>() {}.type
            val parsed = gson.fromJson<BaseResponse<AuthTokenIssueResponse>>(body, type)
            // An HTTP 2xx reply can still carry a business failure; only code 0 counts as success.
            if (parsed.code != 0) {
                throw IllegalStateException("Auth token issue business failed: code=${parsed.code} message=${parsed.message}")
            }
            return parsed.data
        }
    }

    /**
     * Gson encodes a non-null value as a quoted, escaped JSON string and encodes null as the
     * literal null.
     */
    fun toJson(value: String?): String = gson.toJson(value)
}
