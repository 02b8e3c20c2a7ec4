/*
 * State of one offline recognition session that AsrResultListener drives: the ASR generation whose
 * results still count, the pending partial text, the sentence counter, and the way to translation.
 * With MT on, every result is fed to the SentenceSegmenter (segmentState), which cuts segments for the
 * SegmentEventSink; in segment mode each new partial also goes as an MtSegment through the single-slot
 * queue, where a worker thread hands the latest revision of the sentence to the sink.
 */
package app.queue

import co.rendania.offlinesdk.AsrResultCallback
import com.google.gson.JsonParser

internal class OfflineSession(
    @JvmField val callback: AsrResultCallback,
    private val sink: SegmentEventSink?,
    private val srcLang: String,
    private val dstLang: String,
    @JvmField val mtEnabled: Boolean,
    @JvmField val isSegmentMode: Boolean,
) {
    @JvmField val stateLock = Any()
    @Volatile @JvmField var asrGeneration = 0
    @JvmField var pendingText = ""
    @JvmField var chunkCounter = 0
    @JvmField val segmentState = SentenceSegmenter().also { it.setLanguages(srcLang, dstLang); it.listener = sink }
    @JvmField val segmentQueue = SingleSlotQueue()
    private var revision = 0L

    data class MtSegment(val key: CacheKey, val seq: Long, val text: String)

    /** Starts the worker that drains the slot of [ticket] until nothing is pending. */
    fun startWorker(ticket: SingleSlotQueue.Ticket) {
        Thread {
            while (segmentQueue.hasPendingFor(ticket)) {
                val segment = segmentQueue.take(ticket) as? MtSegment ?: continue
                sink?.onSegment(segment.text, false, srcLang, dstLang)
            }
        }.start()
    }

    companion object {
        fun extractJsonField(json: String, field: String): String? =
            JsonParser.parseString(json).asJsonObject.get(field)?.takeUnless { it.isJsonNull }?.asString

        /** Called under stateLock; null for blank text. */
        fun buildSegment(session: OfflineSession, text: String): MtSegment? {
            if (text.isBlank()) return null
            return MtSegment(CacheKey(session.asrGeneration, session.chunkCounter), ++session.revision, text)
        }
    }
}
