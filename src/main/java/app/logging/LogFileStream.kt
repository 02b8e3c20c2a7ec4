/*
 * Adapts OutputStream to the shared logger: each write copies the requested byte range and passes
 * it to AppLogger.appendToFile for this file until close is called.
 */
package app.logging

import java.io.File
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * File-based OutputStream helper with buffered writer integration.
 */
class LogFileStream(private val file: File) : OutputStream() {
    private val closed = AtomicBoolean(false)

    override fun write(oneByte: Int) {
        write(byteArrayOf(oneByte.toByte()))
    }

    override fun write(buffer: ByteArray, offset: Int, count: Int) {
        // After close, or for empty writes, the bytes are silently dropped.
        if (closed.get() || count <= 0) return
        val chunk = buffer.copyOfRange(offset, offset + count)
        AppLogger.appendToFile(file, chunk)
    }

    override fun flush() {
    }

    override fun close() {
        closed.set(true)
    }
}
