/*
 * Robolectric tests for locale-list loading, both through the SDK entry point and through
 * LocaleListLoader with a stubbed RoomApi. fetch starts the callback path and idles the main
 * looper until the Recorder holds a response or an error code, or 10 seconds pass. store writes a
 * serialized snapshot DTO into KvStore under the session's key for the resolved base URL, with a
 * chosen format version. The tests check that failures reach the callback on the main thread and
 * that only a format-1 snapshot replaces a failed fetch. They also check that an empty reply to a
 * versioned request is retried once without a version and that the result is saved.
 */
package co.rendania.translation

import android.os.Looper
import app.crypto2.LocaleSnapshotMapper
import app.storage.KvStore
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.LocaleItemRes
import co.rendania.sdk.lingcast.net.model.LocaleLanguageRes
import co.rendania.sdk.lingcast.net.model.LocaleListRes
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.TmkLocaleListCallback
import co.rendania.translation.model.TmkLocaleItem
import co.rendania.translation.model.TmkLocaleLanguage
import co.rendania.translation.model.TmkLocaleListResponse
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LocaleListTest {
    /**
     * Keeps the last success response or error code, and whether that callback ran on the main
     * looper.
     */
    private class Recorder : TmkLocaleListCallback {
        var response: TmkLocaleListResponse? = null
        var code: Int? = null
        var onMain = false
        override fun onSuccess(response: TmkLocaleListResponse) {
            this.response = response
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
        override fun onError(code: Int, e: Exception) {
            this.code = code
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
    }

    private val cached = TmkLocaleListResponse(
        "v1",
        listOf(TmkLocaleLanguage("en", "English", listOf(TmkLocaleItem("en-US", "English (US)")))),
    )

    @Before
    fun setUp() {
        TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), TmkTransGlobalConfig.Builder().build())
    }

    /**
     * Polls instead of blocking: each round idles the main looper so posted callbacks run, then
     * sleeps 10 ms. After the 10 s deadline both fields may still be null, and the caller's
     * asserts then fail.
     */
    private fun fetch(session: AuthSession): Recorder {
        val recorder = Recorder()
        TmkTranslationSDK.getLocaleList(session, null, recorder)
        val end = System.currentTimeMillis() + 10_000
        while (recorder.response == null && recorder.code == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return recorder
    }

    private fun store(session: AuthSession, formatVersion: Int) {
        // copy changes only the format version, so the same snapshot content can be stored as
        // format 1 or format 2.
        val dto = LocaleSnapshotMapper.toDto(LocaleListSnapshot("v1", cached, 1L)).copy(version = formatVersion)
        // The key depends on both the session and the resolved base URL, so a snapshot stored for
        // one session is not seen by the other.
        KvStore.putString(session.snapshotKey(TmkTranslationSDK.resolvedNetworkBaseURL()), Gson().toJson(dto))
    }

    @Test
    fun sdkLocaleListEndsInTransportErrorOnMainThread() {
        // The hidden base URL is refused, so the request never leaves: 2002002 from the repository.
        val recorder = fetch(AuthSession.ONLINE)
        assertEquals(2002002, recorder.code)
        assertTrue(recorder.onMain)
    }

    @Test
    fun storedSnapshotWinsOverFailedFetchOnlyInFormatOne() {
        store(AuthSession.OFFLINE, 1)
        val hit = fetch(AuthSession.OFFLINE)
        assertEquals(cached, hit.response)
        assertTrue(hit.onMain)

        store(AuthSession.OFFLINE, 2)
        // Overwriting the snapshot with format 2 makes it ignored, so the failed fetch's error
        // reaches the callback.
        assertEquals(2002002, fetch(AuthSession.OFFLINE).code)
        // Each session has its own snapshot.
        store(AuthSession.OFFLINE, 1)
        // OFFLINE is back to format 1, yet an ONLINE fetch still ends in the error.
        assertEquals(2002002, fetch(AuthSession.ONLINE).code)
    }

    @Test
    fun emptyVersionedReplyIsRetriedOnceWithoutVersionAndCached() = runBlocking {
        val asked = mutableListOf<String?>()
        val api = object : RoomApi {
            override suspend fun getLocaleList(session: AuthSession, version: String?): BaseResponse<LocaleListRes> {
                // Records the version of each call so the test can check the exact sequence v1,
                // then null.
                asked += version
                val languages = if (version == null) {
                    listOf(LocaleLanguageRes("Deutsch", "de", listOf(LocaleItemRes("Deutsch", "de-DE"))))
                } else {
                    emptyList()
                }
                // Both replies carry code 0 and version v2. Only the unversioned call gets
                // languages.
                return BaseResponse(0, "", LocaleListRes("v2", languages))
            }
        }
        val repository = TranslationLocaleRepository(roomApi = api, baseUrlProvider = { "http://example.invalid" })
        // The loader starts from known version v1. The empty reply to it leads to the second call
        // without a version.
        val response = LocaleListLoader(AuthSession.ONLINE, repository, "v1").execute()
        assertEquals(listOf("v1", null), asked)
        assertEquals(listOf(TmkLocaleItem("de-DE", "Deutsch")), response.localeOptions)
        val key = AuthSession.ONLINE.snapshotKey("http://example.invalid")
        val saved = Gson().fromJson(KvStore.getString(key, ""), LocaleListSnapshotDto::class.java)
        assertEquals("v2", LocaleSnapshotMapper.fromDto(saved)?.version)
        // fromDto returns null for a DTO with no languages, so an empty list cannot act as a
        // usable snapshot.
        assertNull(LocaleSnapshotMapper.fromDto(saved.copy(languages = emptyList())))
    }
}
