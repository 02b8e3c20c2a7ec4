package app.queue

/** Names one recognised sentence: the ASR generation and the sentence's chunk id within it. */
data class CacheKey(val generation: Int, val chunkId: Int)
