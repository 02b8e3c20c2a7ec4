/*
 * Keeps a byte size per key in two maps and a running total of the live sizes. Only updateSize
 * changes totalBytes; recordSize also stores a committed value per key.
 */
package app.offlinemodel

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Keeps a size per key and a running total of the sizes set through [updateSize].
 */
class SizeTracker {
    @JvmField
    val sizes = ConcurrentHashMap<String, Long>()
    @JvmField
    val committedSizes = ConcurrentHashMap<String, Long>()
    @JvmField
    val totalBytes = AtomicLong(0)

    fun updateSize(key: String, bytes: Long) {
        // Basic guards
        val validBytes = if (bytes > 0) bytes else 0L
        val prev = sizes.put(key, validBytes) ?: 0L
        // Adds the change from the previous value, so moving a key from 100 to 40 lowers the total
        // by 60; negative input counts as 0.
        totalBytes.addAndGet(validBytes - prev)
    }

    fun recordSize(key: String, bytes: Long) {
        if (bytes > 0) {
            updateSize(key, bytes)
            committedSizes[key] = bytes
        } else {
            // Persist last-known size if any
            val fallback = sizes[key] ?: committedSizes[key] ?: 0L
            committedSizes[key] = fallback
        }
    }
}
