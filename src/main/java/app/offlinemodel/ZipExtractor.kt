/*
 * Unpacks a ZIP archive into a target directory one entry at a time, checking a cancellation
 * callback before each entry and before each buffered read, and reporting progress after every
 * entry. Every entry's resolved path must stay inside the canonical target directory. File entries
 * are streamed through a 16 KiB buffer while a CRC32 and a byte count build up, and both are then
 * compared with the size and checksum the archive records. Any mismatch or cancellation throws,
 * and files already written stay on disk.
 */
package app.offlinemodel

import app.crypto2.StringFogHolder
import java.io.File
import java.io.FileOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipException
import java.util.zip.ZipFile

internal object ZipExtractor {

    fun extractZip(
        file: File,
        targetDir: File,
        isCancelled: () -> Boolean,
        onProgress: (Double) -> Unit
    ) {
        targetDir.mkdirs()
        val canonicalTargetDir = targetDir.canonicalFile
        ZipFile(file).use { zip ->
            val total = zip.size().coerceAtLeast(1)
            var done = 0
            val buffer = ByteArray(16384)
            zip.entries().asSequence().forEach { entry ->
                if (isCancelled()) throw InterruptedException(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(
                            -86, -19, -99, 90, 90, -72, -5, -77, -88, -28, -97, 83, 95, -10, -6, -4,
                            -78, -27, -105, 89, 82, -78, -66, -16, -92, -27, -104, 83, 95, -70, -5, -9
                        ),
                        byteArrayOf(-59, -117, -5, 54, 51, -42, -98, -109)
                    )
                )
                // canonicalFile resolves ".." segments and symbolic links, so an entry "../x"
                // under /data/m becomes /data/x and fails the prefix test below.
                val outputFile = File(targetDir, entry.name).canonicalFile
                // Reject entries that would escape the target directory
                if (!outputFile.path.startsWith(canonicalTargetDir.path + File.separator) && outputFile != canonicalTargetDir) {
                    throw SecurityException("Zip entry outside target dir: ${entry.name}")
                }
                if (entry.isDirectory) {
                    outputFile.mkdirs()
                } else {
                    // The parent is created here because an archive can list a file without an
                    // earlier entry for its directory.
                    outputFile.parentFile?.mkdirs()
                    val checksum = CRC32()
                    var actualSize = 0L
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(outputFile).use { output ->
                            while (true) {
                                if (isCancelled()) throw InterruptedException(
                                    StringFogHolder.impl.decrypt(
                                        byteArrayOf(
                                            28, 62, -65, 100, -37, -34, 120, 53, 30, 55, -67, 109, -34, -112, 121, 122,
                                            4, 54, -75, 103, -45, -44, 61, 118, 18, 54, -70, 109, -34, -36, 120, 113
                                        ),
                                        byteArrayOf(115, 88, -39, 8, -78, -80, 29, 21)
                                    )
                                )
                                val read = input.read(buffer)
                                // A read result of -1 marks the end of the stream and ends the
                                // copy loop.
                                if (read <= 0) break
                                output.write(buffer, 0, read)
                                checksum.update(buffer, 0, read)
                                actualSize += read
                            }
                        }
                    }
                    // ZipEntry reports -1 for an unknown size or CRC, so each check runs only when
                    // the archive records that value.
                    val expectedSize = entry.size
                    if (expectedSize >= 0L && actualSize != expectedSize) {
                        throw ZipException("ZIP entry size mismatch: ${entry.name} expected=$expectedSize actual=$actualSize")
                    }
                    if (entry.crc >= 0L && checksum.value != entry.crc) {
                        throw ZipException("ZIP entry CRC mismatch: ${entry.name}")
                    }
                }
                // Directory entries also count toward progress, which matches total, since
                // zip.size() counts every entry.
                done += 1
                onProgress(done.toDouble() / total.toDouble())
            }
        }
    }
}
