package app.auth

import app.constants.SdkHeaderSource
import app.constants.SessionHolder
import app.crypto2.StringFogHolder
import app.privacy.DiagnosisLogger
import app.privacy.LogForwarder
import app.storage.KvStore
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import session.SessionStore

@RunWith(RobolectricTestRunner::class)
class TokenRefreshInterceptorTest {
    private val seen = mutableListOf<Request>()
    private val refreshFailures = mutableListOf<String>()

    /**
     * One call through the interceptor answered with [code]. The SDK's header source is set only after the
     * headers were built (with a source they need the device hash, whose digest name is hidden), so the refresh
     * decision is reached; the refresh itself cannot get a token here and logs its failure.
     */
    private fun call(code: Int, retried: Boolean = false): Int {
        SessionHolder.source = null
        val client = OkHttpClient.Builder()
            .addInterceptor(TokenRefreshInterceptor())
            .addInterceptor { chain ->
                seen += chain.request()
                SessionHolder.source = object : SdkHeaderSource { override fun buildHeaders() = emptyMap<String, String>() }
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                    .body("".toResponseBody()).build()
            }
            .build()
        val request = Request.Builder().url("http://127.0.0.1:9/")
            .apply { if (retried) header(TokenRefreshInterceptor.authHeaderName, "1") }.build()
        return client.newCall(request).execute().code
    }

    @Test
    fun sendsTheSavedTokenAsBearerAndRefreshesOnlyOn400_401Or3000OfAFirstAttempt() {
        KvStore.initStore(RuntimeEnvironment.getApplication())
        SessionStore.saveToken("user-token")
        LogForwarder.delegate = object : DiagnosisLogger {
            override fun debug(tag: String, message: String) {}
            override fun info(tag: String, message: String) {}
            override fun warn(tag: String, message: String) { if (tag == TokenRefreshInterceptor.LOG_TAG) refreshFailures += message }
            override fun error(tag: String, message: String) {}
            override fun isEnabled() = false
            override fun isLoggable() = false
            override fun logNetwork(message: String) {}
        }

        for ((code, retried, refreshes) in listOf(Triple(400, false, 1), Triple(401, false, 1), Triple(3000, false, 1),
                Triple(200, false, 0), Triple(500, false, 0), Triple(401, true, 0))) {
            refreshFailures.clear()
            assertEquals(code, call(code, retried))
            assertEquals("$code retried=$retried", refreshes, refreshFailures.size)
        }
        // No token, no retry: each call reached the server once, with the token SessionStore saved.
        assertEquals(6, seen.size)
        // The Authorization header's name is a hidden string; read it the way the interceptor does.
        assertEquals("Bearer user-token", seen[0].header(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())))
        SessionHolder.source = null
    }
}
