package app.auth

import app.constants.SessionHolder
import app.crypto2.StringFogHolder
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
    @Test
    fun sendsTheTokenSessionStoreSavedAsBearerAndPassesA401OnWithoutAHeaderSource() {
        KvStore.initStore(RuntimeEnvironment.getApplication())
        SessionStore.saveToken("user-token")
        SessionHolder.source = null
        val seen = mutableListOf<Request>()
        val client = OkHttpClient.Builder()
            .addInterceptor(TokenRefreshInterceptor())
            .addInterceptor { chain ->
                seen += chain.request()
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(401).message("")
                    .body("".toResponseBody()).build()
            }
            .build()

        val response = client.newCall(Request.Builder().url("http://127.0.0.1:9/").build()).execute()

        assertEquals(401, response.code)
        assertEquals(1, seen.size)
        // The Authorization header's name is a hidden string; read it the way the interceptor does.
        assertEquals("Bearer user-token", seen[0].header(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())))
    }
}
