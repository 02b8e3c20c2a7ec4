package app.crypto

import java.io.OutputStream

/**
 * An audio dump stream on a writer from [AppenderPool.openIfNeeded]; closing it closes the writer and
 * takes it out of the pool.
 */
class RegisteredOutputStream(private val writer: RotatingLogWriter) : OutputStream() {
    override fun write(b: Int) = writer.write(byteArrayOf(b.toByte()), 0, 1)
    override fun write(b: ByteArray, off: Int, len: Int) = writer.write(b, off, len)
    override fun flush() = writer.flush()
    override fun close() {
        synchronized(AppenderPool.lock) { AppenderPool.audioDumpAppenders.remove(writer) }
        writer.close()
    }
}
