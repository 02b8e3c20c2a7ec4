/*
 * Requests a license by posting a LicenseIssueRequest as JSON with a bearer access token, using
 * ApiClient.interceptedClient synchronously. The reply is read as a BaseResponse envelope, and its
 * code decides the outcome: 0 returns the data, 1007 raises RemoteAuthException, and codes listed
 * in licenseErrorCodes raise BusinessException. Every other nonzero code and every non-2xx HTTP
 * status raises IllegalStateException, so callers can tell auth, license and generic failures
 * apart by exception type.
 */
package auth.api

import app.crypto2.StringFogHolder
import app.net2.ApiClient
import app.privacy.LogMasker
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.translation.auth.model.LicenseIssueRequest
import co.rendania.translation.auth.model.LicenseIssueResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object LicenseApi {
    /**
     * Endpoint path, decoded once at initialization and joined to the engine base URL by
     * ApiUrls.buildUrl on each call.
     */
    private val baseUrl: String =
        StringFogHolder.Decryptor.decrypt(
            byteArrayOf(
                6,
                -105,
                113,
                123,
                31,
                14,
                45,
                64,
                12,
                -112,
                102,
                125,
                67,
                77,
                45,
                80,
                26,
                -117,
                112,
            ),
            byteArrayOf(105, -2, 21, 24, 48, 98, 68, 35),
        )
    /**
     * Content type for the JSON body, parsed once; a malformed value would make toMediaType throw
     * when the object initializes.
     */
    private val jsonMediaType: MediaType =
        StringFogHolder.Decryptor.decrypt(
            byteArrayOf(
                -11,
                -40,
                -52,
                -114,
                64,
                98,
                -36,
                -98,
                -3,
                -57,
                -46,
                -51,
                67,
                114,
                -46,
                -124,
                -81,
                -120,
                -33,
                -118,
                72,
                115,
                -50,
                -113,
                -32,
                -107,
                -55,
                -106,
                79,
                44,
                -123,
            ),
            byteArrayOf(-108, -88, -68, -30, 41, 1, -67, -22),
        ).toMediaType()
    private val gson = Gson()

    /**
     * Business codes that are reported as [BusinessException].
     */
    private val licenseErrorCodes = setOf(1002, 1003, 1004, 1005)

    /**
     * The request object is encoded with the shared Gson instance, so its field names follow that
     * instance's default naming.
     */
    fun issueLicense(accessToken: String, request: LicenseIssueRequest): LicenseIssueResponse {
        val url = ApiUrls.buildUrl(baseUrl)
        val httpRequest = Request.Builder()
            .url(url)
            .post(gson.toJson(request).toRequestBody(jsonMediaType))
            .addHeader(
                StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()),
                StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()),
            )
            .addHeader(StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()), "Bearer $accessToken")
            .build()
        // Unlike AuthTokenApi, this call goes through interceptedClient; use closes the response
        // on every path, including throws.
        ApiClient.interceptedClient.newCall(httpRequest).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // The body is masked before it is put into the exception message, since that text can
            // end up in logs.
            if (!response.isSuccessful) {
                throw IllegalStateException("License issue failed: http=${response.code} body=${LogMasker.maskSensitive(body)}")
            }
            val type = object : TypeToken<BaseResponse<LicenseIssueResponse>>() {}.type
            val parsed = gson.fromJson<BaseResponse<LicenseIssueResponse>>(body, type)
            // The reply code is mapped to the exception type: 1007 gives RemoteAuthException, 1003
            // gives BusinessException, and 1006 gives IllegalStateException.
            when (parsed.code) {
                0 -> {
                    return parsed.data
                }
                1007 -> {
                    throw RemoteAuthException(parsed.code, parsed.message)
                }
                else -> {
                    // Only the four listed codes get BusinessException; any other nonzero code
                    // falls through to the generic failure.
                    if (parsed.code in licenseErrorCodes) {
                        throw BusinessException(parsed.code, parsed.message)
                    }
                    throw IllegalStateException("License issue business failed: code=${parsed.code} message=${parsed.message}")
                }
            }
        }
    }
}
