/*
 * Feeds AsrResultListener raw result JSON for one OfflineSession and checks what reaches the ASR
 * callback and the segment sink. A repeated partial is dropped, an empty final reuses the last
 * partial's text, and text that is not JSON is ignored. A result arriving after the session's
 * asrGeneration has moved past the listener's own is discarded. With MT enabled and segment mode
 * off, the accepted final also yields one en-to-zh segment.
 */
package app.queue

import app.crypto2.StringFogHolder
import co.rendania.offlinesdk.AsrResultCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsrResultListenerTest {
    // The JSON field names are hidden strings; the engine would send them under the same tokens.
    private val textField = StringFogHolder.decryptor.decrypt(byteArrayOf(), byteArrayOf(-20, -7, 117, 26, 124, 74, -65, 41))
    private val finalField = StringFogHolder.decryptor.decrypt(byteArrayOf(), byteArrayOf())

    private fun json(text: String, final: Boolean) =
        "{\"$textField\":\"$text\"" + (if (final) ",\"$finalField\":\"$finalField\"}" else "}")

    @Test
    fun handsResultsOnAndDropsStaleOnes() {
        val results = mutableListOf<String>()
        val segments = mutableListOf<String>()
        val session = OfflineSession(
            object : AsrResultCallback {
                override fun onAsrResult(text: String, isFinal: Boolean, chunkId: Int) { results += "$text/$isFinal/$chunkId" }
            },
            object : SegmentEventSink {
                override fun onSegment(text: String, isFinal: Boolean, srcLang: String, dstLang: String) { segments += "$text/$isFinal/$srcLang>$dstLang" }
            },
            "en", "zh", mtEnabled = true, isSegmentMode = false,
        )
        val listener = AsrResultListener(0, session)
        listener.onResult(0, json("hello", false))
        listener.onResult(0, json("hello", false)) // same partial again: not handed on
        listener.onResult(0, json("", true)) // empty final falls back to the last partial
        listener.onResult(0, "not json")
        session.asrGeneration = 1
        listener.onResult(0, json("late", true)) // stale epoch
        assertEquals(listOf("hello/false/0", "hello/true/0"), results)
        assertEquals(listOf("hello/true/en>zh"), segments)
        // Both results that were handed on carry chunk 0, and the counter ends at 1 after the
        // single accepted final.
        assertEquals(1, session.chunkCounter)
    }
}
