package app.queue

/** Receives the text segments cut for translation, with their source and target languages. */
interface SegmentEventSink {
    fun onSegment(text: String, isFinal: Boolean, srcLang: String, dstLang: String)
}
