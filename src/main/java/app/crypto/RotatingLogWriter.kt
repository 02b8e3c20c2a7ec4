/*
 * Writes bytes into an encrypted log file made of length-prefixed frames, and rotates the file by
 * size. Bytes from write or writeString collect in buffer until it reaches config.chunkSize or is
 * flushed. emitFrame then optionally raw-deflates the chunk, seals it with GCM under the current
 * envelope's data key and appends it as a record. Each file starts with a header holding an
 * envelope from EnvelopeSealer.seal, and frame indexes restart at zero for each file. The shown
 * code calls openFile, emitFrame and rotate only while holding lock.
 */
package app.crypto

import app.crypto2.StringFogHolder
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class RotatingLogWriter(@JvmField val file: File, @JvmField val config: DiagnosisRecipients, @JvmField val format: String, @JvmField val maxSize: Long, @JvmField val maxBackups: Int, level: Int = DEFAULT_LEVEL) : Closeable {

    @JvmField val lock = Any()
    /**
     * The 512 extra bytes over chunkSize leave spare room, since write never lets the buffer grow
     * past chunkSize.
     */
    @JvmField val buffer = ByteArrayOutputStream(config.chunkSize + 512)
    /**
     * The true flag selects raw deflate output with no zlib header or checksum.
     */
    @JvmField val deflater = if (config.compression == EnvelopeSealer.DEFLATE_COMPRESSION) Deflater(level, true) else null
    @JvmField var output: FileOutputStream? = null
    @JvmField var currentEnvelope: EnvelopeSealer.Envelope? = null
    /**
     * Counts the frames sealed in the current file and also serves as the next frame's index for
     * the IV and AAD.
     */
    @JvmField var frameCount = 0L
    /**
     * Counts the header plus all records written to the current file, and is checked against
     * maxSize.
     */
    @JvmField var fileSize = 0L
    @JvmField var closed = false

    fun openIfNeeded()
    {
        synchronized(lock) {
            // Any failure to open is swallowed here, so the next write attempts the open again.
            if (!closed) runCatching { openFile() }
        }
    }

    fun write(bytes: ByteArray, offset: Int, length: Int)
    {
        // Comparing offset with bytes.size - length avoids the overflow that offset + length could
        // cause: size 10, offset 8, length 5 gives 8 > 5, which throws.
        if (offset < 0 || length < 0 || offset > bytes.size - length) throw IndexOutOfBoundsException("offset=$offset length=$length size=${bytes.size}")
        if (length == 0) return
        synchronized(lock) {
            if (closed) return
            openFile()
            var position = offset
            var remaining = length
            while (remaining > 0)
            {
                // A span never overfills the chunk. With chunkSize 4096 and 4000 bytes buffered, a
                // 200-byte write first adds 96 bytes and emits a frame, then buffers the remaining
                // 104.
                val span = minOf(remaining, config.chunkSize - buffer.size())
                buffer.write(bytes, position, span)
                position += span
                remaining -= span
                if (buffer.size() == config.chunkSize) emitFrame()
            }
        }
    }

    fun writeString(s: String) {
        val data = s.toByteArray(Charsets.UTF_8)
        write(data, 0, data.size)
    }

    fun flush() {
        synchronized(lock) {
            if (closed) return
            if (buffer.size() > 0) emitFrame()
            output?.flush()
        }
    }

    fun syncToDisk()
    {
        synchronized(lock) {
            if (closed) return
            if (buffer.size() > 0) emitFrame()
            output?.flush()
            // Unlike flush, this also asks the OS to force the file's data onto the storage
            // device.
            output?.fd?.sync()
        }
    }

    override fun close() {
        synchronized(lock) {
            if (closed) return
            // The flag is set first so that a second close returns at once.
            closed = true
            // Each step is wrapped on its own so that one failure still lets the stream close, the
            // key get zeroed and the deflater release its native memory.
            runCatching { if (buffer.size() > 0) emitFrame() }
            runCatching { output?.flush() }
            runCatching { output?.close() }
            output = null
            currentEnvelope?.dataKey?.fill(0)
            currentEnvelope = null
            deflater?.end()
        }
    }

    fun openFile()
    {
        if (output != null) return
        file.parentFile?.mkdirs()
        // Any non-empty file left from earlier is shifted into the backups, so a new file always
        // starts with a fresh header.
        if (file.exists() && file.length() > 0L) rotate()
        val envelope = EnvelopeSealer.seal(config.recipients, config.compression, config.chunkSize, linkedMapOf(
            StringFogHolder.impl.decrypt(byteArrayOf(1, 4, 26, -35, -89, 123, 63, -11, 27, 15, 31), byteArrayOf(114, 96, 113, -126, -47, 30, 77, -122)) to config.label,
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()) to StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()),
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()) to format,
            StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()) to synchronized(DATE_FORMAT) { DATE_FORMAT.format(Date()) }))
        // Header layout: preamble, version byte, payload length, payload
        val preamble = EnvelopeSealer.EMPTY_BYTES
        // Header layout: the preamble, one version byte, a 4-byte payload length at preamble.size
        // + 1, then the payload at preamble.size + 5.
        val header = ByteArray(preamble.size + 5 + envelope.payload.size)
        preamble.copyInto(header)
        header[preamble.size] = EnvelopeSealer.VERSION.toByte()
        EnvelopeSealer.writeInt(header, envelope.payload.size, preamble.size + 1)
        envelope.payload.copyInto(header, preamble.size + 5)
        // The false flag truncates the file, so the header is always the first thing in it.
        val stream = FileOutputStream(file, false)
        stream.write(header)
        stream.flush()
        output = stream
        currentEnvelope = envelope
        frameCount = 0L
        fileSize = header.size.toLong()
    }

    fun emitFrame()
    {
        var plaintext = buffer.toByteArray()
        buffer.reset()
        if (plaintext.isEmpty()) return
        deflater?.let { d -> d.reset(); d.setInput(plaintext); d.finish(); val result = java.io.ByteArrayOutputStream(plaintext.size); val scratch = ByteArray(4096); while (!d.finished())
        {
            val n = d.deflate(scratch); if (n <= 0) break; result.write(scratch, 0, n)
        }; plaintext = result.toByteArray()
        }
        // This estimates the record size as the 4-byte length prefix, the plaintext and
        // EnvelopeSealer.BLOCK_LENGTH.
        val blockSize = 4L + plaintext.size.toLong() + EnvelopeSealer.BLOCK_LENGTH
        // Start a new file when this frame would push the current one past the size limit
        if (maxSize > 0L && frameCount > 0L && fileSize + blockSize > maxSize)
        {
            runCatching { output?.flush() }
            runCatching { output?.close() }
            output = null
            currentEnvelope?.dataKey?.fill(0)
            currentEnvelope = null
            rotate()
            openFile()
        }
        val state = currentEnvelope ?: return
        val stream = output ?: return
        val cipher = Cipher.getInstance(StringFogHolder.impl.decrypt(byteArrayOf(-4, -74, -18, 51, 63, -44, 76, 118, -13, -100, -19, 125, 28, -13, 104, 55, -38), byteArrayOf(-67, -13, -67, 28, 120, -105, 1, 89)))
        val key = SecretKeySpec(state.dataKey, StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-114, -104, 98, -28, 1, 125, -20, -81)))
        val index = frameCount
        // IV is the envelope nonce followed by the big-endian frame index
        val iv = ByteArray(EnvelopeSealer.IV_LENGTH)
        state.nonce.copyInto(iv)
        // This is the index written big-endian, so index 1 puts 1 in the last byte and zeros in
        // the other seven.
        for (i in 0 until 8) iv[EnvelopeSealer.NONCE_LENGTH + i] = (index ushr (56 - i * 8)).toByte()
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(EnvelopeSealer.GCM_TAG_BITS, iv))
        // AAD binds the envelope digest to the frame index
        val digest = state.digest
        val aad = ByteArray(digest.size + 8)
        digest.copyInto(aad)
        for (i in 0 until 8) aad[digest.size + i] = (index ushr (56 - i * 8)).toByte()
        // Since the digest and the index are both authenticated, a frame checked under another
        // index or envelope fails its GCM tag.
        cipher.updateAAD(aad)
        val sealed = cipher.doFinal(plaintext)
        // A record is a 4-byte sealed length written by EnvelopeSealer.writeInt, followed by the
        // ciphertext and tag.
        val record = ByteArray(4 + sealed.size)
        EnvelopeSealer.writeInt(record, sealed.size, 0)
        sealed.copyInto(record, 4)
        stream.write(record)
        frameCount++
        fileSize += record.size.toLong()
    }

    fun rotate()
    {
        // With no backups allowed, the old file is simply deleted.
        if (maxBackups <= 0)
        {
            file.delete()
            return
        }
        File(file.parentFile, "${file.name}.$maxBackups").takeIf { it.exists() }?.delete()
        // With maxBackups 3, the code deletes .3, renames .2 to .3 and .1 to .2, and then renames
        // the live file to .1 on the next line. Going from highest to lowest keeps any file from
        // being overwritten.
        for (i in maxBackups - 1 downTo 1) File(file.parentFile, "${file.name}.$i").takeIf { it.exists() }?.renameTo(File(file.parentFile, "${file.name}.${i + 1}"))
        if (file.exists()) file.renameTo(File(file.parentFile, "${file.name}.1"))
    }

    companion object {
        const val DEFAULT_LEVEL = 6
        /**
         * SimpleDateFormat is not thread-safe, so openFile locks on this shared instance while
         * formatting.
         */
        @JvmField val DATE_FORMAT = SimpleDateFormat(StringFogHolder.impl.decrypt(byteArrayOf(-19, 56, 90, 77, 76, 8, -83, 55, -16, 37, 3, 124, 41, 127, -115, 119, -82, 50, 80, 26, 50, 22, -77), byteArrayOf(-108, 65, 35, 52, 97, 69, -32, 26)), Locale.US)
    }
}
