/*
 * Supplies room actions with an ApiService built from the shared Retrofit instance, and re-runs a
 * call once when its first response carries one of four codes and a token refresh succeeds.
 */
package app.net

import app.net2.ApiClient
import co.rendania.sdk.lingcast.net.api.ApiService
import co.rendania.sdk.lingcast.net.model.BaseResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit

class RoomApiClient {
    /**
     * The Retrofit instance the cached service was created from, compared by identity to detect
     * replacement.
     */
    @Volatile private var retrofit: Retrofit? = null
    @Volatile private var apiService: ApiService? = null

    /**
     * The block may run twice, so it must tolerate repetition; the second response is returned as
     * it is, even if it fails again.
     */
    suspend fun <T> executeWithRetry(block: suspend () -> BaseResponse<T>): BaseResponse<T> {
        val firstResp = block()
        when (firstResp.code) {
            // For these codes, run TokenRefreshAction on IO and repeat the call once
            // if it yields a non-blank string.
            1002, 1003, 1004, 1005 -> {
                val token = withContext(Dispatchers.IO) { TokenRefreshAction().invoke() }
                if (!token.isNullOrBlank()) {
                    return block()
                }
            }
        }
        return firstResp
    }

    fun getApiService(): ApiService {
        val currentRetrofit = ApiClient.retrofit
        val cached = apiService
        // Reuse the cached service only while the Retrofit instance is unchanged.
        if (cached != null && retrofit === currentRetrofit) {
            return cached
        }
        val created = currentRetrofit.create(ApiService::class.java)
        retrofit = currentRetrofit
        apiService = created
        return created
    }
}
