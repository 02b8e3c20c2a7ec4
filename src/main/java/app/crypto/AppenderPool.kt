package app.crypto

import crypto.EncryptedFileSuffixResolver
import java.io.File
import java.util.IdentityHashMap

/**
 * The open encrypted writers: one shared [RotatingLogWriter] per log file ([appenders], by path of
 * the encrypted file), and the writers handed out for audio dumps ([audioDumpAppenders]), which their
 * [RegisteredOutputStream] closes. Each writer writes to the encrypted name of the file it is asked for.
 */
object AppenderPool {
    /** Plaintext bytes per sealed frame of an audio dump. */
    const val AUDIO_BUFFER_SIZE = 256 * 1024

    @JvmField val lock = Any()
    @JvmField val appenders = HashMap<String, RotatingLogWriter>()
    @JvmField val audioDumpAppenders = IdentityHashMap<RotatingLogWriter, File>()

    fun openIfNeeded(file: File, config: DiagnosisRecipients, maxSize: Long, maxBackups: Int): RotatingLogWriter? {
        val target = EncryptedFileSuffixResolver.replaceSuffix(file)
        synchronized(lock) {
            appenders[target.absolutePath]?.let { return it }
            val writer = runCatching { RotatingLogWriter(target, config, file.extension, maxSize, maxBackups) }.getOrNull() ?: return null
            appenders[target.absolutePath] = writer
            return writer
        }
    }

    fun openIfNeeded(file: File, config: DiagnosisRecipients, bufferSize: Int): RotatingLogWriter? {
        val target = EncryptedFileSuffixResolver.replaceSuffix(file)
        synchronized(lock) {
            val writer = runCatching { RotatingLogWriter(target, config.copy(chunkSize = bufferSize), file.extension, 0L, 0) }.getOrNull() ?: return null
            audioDumpAppenders[writer] = target
            return writer
        }
    }

    /** Closes and forgets every writer whose file lies under [dir]. */
    fun closeUnder(dir: File) {
        val prefix = dir.absolutePath + File.separator
        synchronized(lock) {
            appenders.entries.removeAll { (path, writer) -> path.startsWith(prefix).also { if (it) writer.close() } }
            audioDumpAppenders.entries.removeAll { (writer, target) -> target.absolutePath.startsWith(prefix).also { if (it) writer.close() } }
        }
    }

    fun clear() {
        synchronized(lock) {
            appenders.values.forEach { runCatching { it.close() } }
            audioDumpAppenders.keys.forEach { runCatching { it.close() } }
            appenders.clear()
            audioDumpAppenders.clear()
        }
    }
}
