/*
 * Formats timestamped log lines and routes raw bytes to one shared BufferedFileWriter that
 * performs all file output. Each thread gets its own SimpleDateFormat built from a decrypted
 * pattern, and a shutdown hook gives pending writes time to finish before exit.
 */
package app.logging

import app.crypto2.StringFogHolder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Centralized file-backed logger for the application.
 */
object AppLogger {
    /**
     * Each thread gets its own instance because SimpleDateFormat is not thread-safe.
     */
    private val dateFormat: ThreadLocal<SimpleDateFormat> = ThreadLocal.withInitial(::createDateFormat)

    private fun createDateFormat(): SimpleDateFormat {
        val encPattern = byteArrayOf(-85,64,-32,116,-93,46,-103,-57,-74,93,-71,69,-58,89,-71,-121,-24,74,-22,35,-35,48,-121)
        val key = byteArrayOf(-46,57,-103,13,-114,99,-44,-22)
        return SimpleDateFormat(StringFogHolder.impl.decrypt(encPattern, key), Locale.getDefault())
    }
    val writer = BufferedFileWriter(10485760L, 2048)

    init {
        Runtime.getRuntime().addShutdownHook(
            Thread(
                ::flushOnExit,
                StringFogHolder.impl.decrypt(
                    byteArrayOf(7,-118,95,-95,-79,58,114,119,29,-120,71,-27,-90,126,96,120,6,-109,80,-29,-94,61),
                    byteArrayOf(115,-25,52,-116,-43,83,19,16)
                )
            )
        )
    }

    fun flushOnExit() {
        // The 2000 ms bound keeps process exit from being held up indefinitely.
        writer.awaitIdle(2000L)
    }

    fun createFiles(files: List<File>) {
        // Parent directories are created first so createNewFile can succeed under new directories;
        // existing files are left as they are.
        files.forEach { file ->
            file.parentFile?.mkdirs()
            if (!file.exists()) {
                file.createNewFile()
            }
        }
    }

    @JvmStatic
    fun formatEntry(level: Char, tag: String, message: String): String {
        return "${dateFormat.get()!!.format(Date())} $level $tag: $message"
    }

    @JvmStatic
    fun formatWithDefaultTag(message: String): String {
        val trimmed = message.trim()
        val lineStart = StringFogHolder.impl.decrypt(byteArrayOf(-91,35,116), byteArrayOf(70,-93,-28,6,-15,124,124,-62))
        // Messages that already start with the decrypted marker keep their text; all others get
        // the Default tag, and both are trimmed.
        val withTag = if (trimmed.startsWith(lineStart)) {
            trimmed
        } else {
            "【Default】 $trimmed"
        }
        return "${dateFormat.get()!!.format(Date())} $withTag"
    }

    @JvmStatic
    fun appendToFile(file: File, bytes: ByteArray) {
        writer.append(file, bytes)
    }

    @JvmStatic
    fun createFilesAsync(files: List<File>) {
        // Creation runs through the writer's runAsync instead of on the caller's thread.
        writer.runAsync { createFiles(files) }
    }
}
