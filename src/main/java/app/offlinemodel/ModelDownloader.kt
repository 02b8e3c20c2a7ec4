/*
 * Downloads an offline model package over HTTP into a temporary zip, resuming from a partial file
 * when one exists, then extracts, validates and installs it into the package's final directory.
 * download drives the sequence: a DOWNLOADING state event, then downloadWithRetry calling
 * fetchToFile, which opens its request through openRangeRequest. After that come an UNZIPPING
 * event, extraction through ZipExtractor, a ModelDescriptor check, and installPackage, which swaps
 * the new directory in while keeping a backup of the old one. A shared cancelled flag and the
 * activeCalls set let cancel stop work from another thread, and each stage throws
 * InterruptedException once the flag is set.
 */
package app.offlinemodel

import app.crypto2.StringFogHolder
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The cancel flag is never reset, so after cancel every later download or fetchSize call on this
 * instance stops at once.
 */
internal class ModelDownloader(private val rootDir: File) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Built from client so it reuses the same configuration, with shorter timeouts for size
     * probes.
     */
    private val probeClient = client.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val cancelled = AtomicBoolean(false)
    /**
     * A concurrent set because cancel iterates it from another thread while requests add and
     * remove their calls.
     */
    private val activeCalls: MutableSet<Call> = ConcurrentHashMap.newKeySet()

    /**
     * Sets the flag first so loops and new requests see it, then cancels in-flight calls, which
     * makes a blocked execute or read fail with an exception.
     */
    fun cancel() {
        cancelled.set(true)
        for (call in activeCalls) {
            call.cancel()
        }
    }

    /**
     * Sends a HEAD request and returns a positive number parsed from one response header. It
     * returns null when cancelled, on any exception (caught by runCatching), on a non-2xx status,
     * or when the header is missing, non-numeric, or zero or below.
     */
    fun fetchSize(pkg: TmkOfflineModelPackage): Long? {
        if (cancelled.get()) return null
        return runCatching {
            val request = Request.Builder().url(pkg.url).head().build()
            val call = probeClient.newCall(request)
            activeCalls.add(call)
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    response.header(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(),
                            byteArrayOf(-40, 112, 32, -30, 84, 115, 96, 16)
                        )
                    )
                        ?.toLongOrNull()
                        ?.takeIf { it > 0L }
                }
            } finally {
                // Removed in finally so a failed or cancelled call does not stay in the set.
                activeCalls.remove(call)
            }
        }.getOrNull()
    }

    fun download(pkg: TmkOfflineModelPackage, listener: PackageEventListener) {
        if (cancelled.get())
            throw InterruptedException(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(
                        -30, 121, -124, 59, 39, 54, -58, -97, -32, 112, -122, 50, 34, 120, -57, -48,
                        -6, 113, -114, 56, 47, 60, -125, -36, -20, 113, -127, 50, 34, 52, -58, -37
                    ),
                    byteArrayOf(-115, 31, -30, 87, 78, 88, -93, -65)
                )
            )
        // Rejects packages whose parent directory resolves outside rootDir before anything is
        // written.
        ensureWithinRoot(pkg.extractParentDir)

        val tmpFile = getTempFile(pkg)
        // A hidden staging directory beside the final one, so extraction never touches the
        // installed model before installPackage runs.
        val extractRoot = File(pkg.extractParentDir, ".${pkg.folderName}.unzipping.tmp")

        listener.onStateChanged(pkg.toPackageInfo(TmkOfflineModelPackageState.DOWNLOADING))
        downloadWithRetry(pkg, tmpFile, listener)
        // Checked again because cancellation may have been requested after the last read but
        // before the retry loop returned.
        if (cancelled.get())
            throw InterruptedException(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(
                        -20, -71, 86, 115, 112, -116, -9, 17, -18, -80, 84, 122, 117, -62, -10, 94,
                        -12, -79, 92, 112, 120, -122, -78, 82, -30, -79, 83, 122, 117, -114, -9, 85
                    ),
                    byteArrayOf(-125, -33, 48, 31, 25, -30, -110, 49)
                )
            )

        listener.onStateChanged(pkg.toPackageInfo(TmkOfflineModelPackageState.UNZIPPING))
        // Clears leftovers from an earlier interrupted extraction.
        extractRoot.deleteRecursively()
        try {
            ZipExtractor.extractZip(
                tmpFile,
                extractRoot,
                { cancelled.get() },
                { p -> listener.onUnzipProgress(pkg.toPackageInfo(TmkOfflineModelPackageState.UNZIPPING, unzipProgress = p)) }
            )

            // Uses the nested folder named after the package when the zip holds one, otherwise the
            // staging root itself; with folderName "en-de" and a zip containing "en-de/...", this
            // yields extractRoot/en-de.
            val modelRoot = File(extractRoot, pkg.folderName).takeIf { it.isDirectory } ?: extractRoot
            // The second argument is the negation of isSpecialName; any status other than READY
            // aborts installation.
            val status = ModelDescriptor.check(modelRoot, !pkg.isSpecialName)
            if (status != ModelDescriptor.CheckStatus.READY)
                throw IOException("downloaded model package invalid: ${pkg.name} ($status)")

            installPackage(pkg, modelRoot, extractRoot)
            tmpFile.delete()
        } catch (e: Throwable) {
            extractRoot.deleteRecursively()
            tmpFile.delete()
            throw e
        }
    }

    /**
     * The temp name depends only on safeName, so a partial file left by a failed attempt is found
     * again and resumed by fetchToFile.
     */
    internal fun getTempFile(pkg: TmkOfflineModelPackage): File {
        val dir = File(rootDir, StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()))
        dir.mkdirs()
        return File(dir, "${pkg.safeName}.zip.tmp")
    }

    /**
     * Makes up to three attempts, waiting 300 ms after the first failure and 600 ms after the
     * second, with no wait after the last. Cancellation and InterruptedException are rethrown at
     * once without retrying, and after the final failure the last error becomes the cause.
     */
    private fun downloadWithRetry(pkg: TmkOfflineModelPackage, tmpFile: File, listener: PackageEventListener) {
        val maxRetries = 3
        var lastError: Throwable? = null
        for (attempt in 0 until maxRetries) {
            try {
                fetchToFile(pkg, tmpFile, listener)
                return
            } catch (e: Throwable) {
                if (cancelled.get() || e is InterruptedException) throw e
                lastError = e
                SdkDiagnosisManager.logSdk(
                    TAG,
                    "download retry ${attempt + 1}/${maxRetries - 1} failed: ${pkg.name}",
                    'W',
                    e
                )
                if (attempt < maxRetries - 1) Thread.sleep(300L * (attempt + 1))
            }
        }
        throw IOException("download failed: ${lastError?.message}", lastError)
    }

    private fun fetchToFile(pkg: TmkOfflineModelPackage, file: File, listener: PackageEventListener) {
        file.parentFile?.mkdirs()
        // The bytes already in the file set the resume offset; zero means a plain full request.
        var downloaded = if (file.exists()) file.length() else 0L
        openRangeRequest(pkg, downloaded).use { resp ->
            // Resume rejected or ignored by the server: start over from an empty file.
            if (downloaded > 0L && resp.code == 416) {
                file.delete()
                fetchToFile(pkg, file, listener)
                return
            }
            // On a resumed request, any status other than 206 means the body would not continue
            // the partial file, so the download restarts from empty.
            if (downloaded > 0L && resp.code != 206) {
                file.delete()
                fetchToFile(pkg, file, listener)
                return
            }
            // Non-2xx statuses fail this attempt and leave the partial file in place for the next
            // retry.
            if (!resp.isSuccessful && resp.code != 206) {
                throw IOException("HTTP ${resp.code} ${resp.message}")
            }

            val body = resp.body ?: throw IOException(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(81, 52, 103, 77, 60, -38, -73, -83, 71, 41, 120, 87, 54, -97, -27, -86, 91, 61, 110),
                    byteArrayOf(52, 89, 23, 57, 69, -6, -59, -56)
                )
            )
            // A 206 body length covers only the remainder, so the bytes already on disk are added;
            // 4000 downloaded plus a 6000-byte body gives 10000. An unknown length stays negative.
            val contentLength = body.contentLength().let { cl ->
                if (resp.code == 206 && cl > 0) cl + downloaded else cl
            }
            // Appends when resuming so existing bytes are kept; otherwise the file is truncated.
            val append = downloaded > 0L
            body.byteStream().use { input ->
                FileOutputStream(file, append).use { output ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        // Checked for every 16 KiB buffer so a cancel during a long body stops
                        // promptly.
                        if (cancelled.get())
                            throw InterruptedException(
                                StringFogHolder.impl.decrypt(
                                    byteArrayOf(
                                        112, 89, -78, 121, -58, 66, 78, 3, 114, 80, -80, 112, -61, 12, 79, 76,
                                        104, 81, -72, 122, -50, 72, 11, 64, 126, 81, -73, 112, -61, 64, 78, 71
                                    ),
                                    byteArrayOf(31, 63, -44, 21, -81, 44, 43, 35)
                                )
                            )
                        val len = input.read(buf)
                        if (len <= 0) break
                        output.write(buf, 0, len)
                        downloaded += len
                        // Reports cumulative bytes, including those from before a resume, against
                        // the full total.
                        listener.onDownloadProgress(pkg.toPackageInfo(TmkOfflineModelPackageState.DOWNLOADING, downloadedBytes = downloaded, totalBytes = contentLength))
                    }
                }
            }
            // Enforced only when the total is known; a mismatch fails the attempt, and the retry
            // resumes from what was written.
            if (contentLength > 0L && downloaded != contentLength) {
                throw IOException("content length mismatch: expected=$contentLength actual=$downloaded")
            }
        }
    }

    private fun openRangeRequest(pkg: TmkOfflineModelPackage, downloaded: Long): Response {
        if (cancelled.get())
            throw InterruptedException(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(
                        -101, -17, 109, -128, 34, 101, 50, -21, -103, -26, 111, -119, 39, 43, 51, -92,
                        -125, -25, 103, -125, 42, 111, 119, -88, -107, -25, 104, -119, 39, 103, 50, -81
                    ),
                    byteArrayOf(-12, -119, 11, -20, 75, 11, 87, -53)
                )
            )
        val request = Request.Builder().url(pkg.url)
        // Only a resumed request adds this header, whose value "bytes=N-" asks for everything from
        // offset N onward.
        if (downloaded > 0L)
            request.header(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-113, -47, -22, -7, 19),
                    byteArrayOf(-35, -80, -124, -98, 118, 1, 6, -22)
                ),
                "bytes=$downloaded-"
            )
        val call = client.newCall(request.build())
        activeCalls.add(call)
        try {
            // The response is returned open and the caller closes it with use. The call leaves
            // activeCalls once execute returns, so while the body is read, the flag check in the
            // read loop is what stops it.
            return call.execute()
        } finally {
            activeCalls.remove(call)
        }
    }

    /**
     * Moves the current install aside to a hidden previous directory, falling back to
     * copy-then-delete when rename fails, then moves or copies the source into finalDir. If
     * installing fails, the partial finalDir is removed and the backup is put back, and the backup
     * is deleted only once the new directory is in place.
     */
    private fun installPackage(pkg: TmkOfflineModelPackage, source: File, extractRoot: File) {
        pkg.extractParentDir.mkdirs()
        ensureWithinRoot(pkg.finalDir)
        val previous = File(pkg.extractParentDir, ".${pkg.folderName}.previous.tmp")
        previous.deleteRecursively()

        val toRemove = pkg.finalDir
        if (toRemove.exists() && !toRemove.renameTo(previous)) {
            toRemove.copyRecursively(previous, overwrite = true)
            if (!toRemove.deleteRecursively()) {
                previous.deleteRecursively()
                throw IOException("failed to prepare previous model backup: ${pkg.name}")
            }
        }
        try {
            if (!source.renameTo(pkg.finalDir)) {
                source.copyRecursively(pkg.finalDir, overwrite = true)
                // A copied install is validated again before the source is deleted, so a failed
                // check rolls back to the backup.
                if (!ModelDescriptor.isPackageValid(pkg))
                    throw IOException("failed to install validated model package: ${pkg.name}")
                source.deleteRecursively()
            }
            previous.deleteRecursively()
        } catch (e: Throwable) {
            pkg.finalDir.deleteRecursively()
            if (previous.exists() && !previous.renameTo(pkg.finalDir)) {
                previous.copyRecursively(pkg.finalDir, overwrite = true)
                previous.deleteRecursively()
            }
            throw e
        }
        extractRoot.deleteRecursively()
    }

    /**
     * Compares canonical paths so ".." segments and symlinks are resolved, and the separator
     * suffix stops a sibling such as "/root2" from matching "/root".
     */
    private fun ensureWithinRoot(file: File) {
        val root = rootDir.canonicalFile.path
        val target = file.canonicalFile.path
        if (target != root && !target.startsWith(root + File.separator))
            throw SecurityException("offline model path outside root: ${file.absolutePath}")
    }

    private companion object {
        val TAG = StringFogHolder.impl.decrypt(
            byteArrayOf(-42, -28, 117, -89, -13, 26, 99, -67, -10, -26, 118, -89, -34, 27, 113, -98, -11, -19, 114, -81, -1, 6),
            byteArrayOf(-103, -126, 19, -53, -102, 116, 6, -16)
        )
    }
}
