/*
 * Runs the offline model downloader and OfflineModelManager against a local HttpServer on a fresh
 * port. The server's handler serves zips that zip() builds in memory from the files map. It
 * answers a bytes=N- range with a 206 partial body and can cut the first full body in half. Each
 * request's path and range go into requests, so tests can count retries and spot resumes.
 * awaitDownload wraps a DownloadCallback around a latch and returns the error message, or null on
 * success. download and asr build packages under a temporary root, which stop() deletes along with
 * shutting down the server.
 */
package app.offlinemodel

import co.rendania.offlinesdk.OfflineModelManager
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Downloads from a model server on 127.0.0.1 that serves zips built here, with Range resume. */
@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    /**
     * Maps a request path to its response body; any path not in this map gets a 404 with no body.
     */
    private val files = HashMap<String, ByteArray>()
    private val requests = mutableListOf<String>()
    /**
     * Volatile because the test thread sets this flag and the server thread reads and clears it.
     */
    @Volatile private var cutFirstBody = false
    private lateinit var server: HttpServer
    private lateinit var root: File
    private lateinit var base: String

    @Before
    fun start() {
        root = Files.createTempDirectory("models").toFile()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            // The Range header's name is a hidden string: find it by its value.
            val range = ex.requestHeaders.values.flatten().firstOrNull { it.startsWith("bytes=") }
            synchronized(requests) { requests += "${ex.requestURI.path} $range" }
            val body = files[ex.requestURI.path]
            if (body == null) {
                ex.sendResponseHeaders(404, -1); ex.close(); return@createContext
            }
            // Only the open-ended form bytes=N- is parsed. For bytes=1000- the reply is a 206 with
            // body.size - 1000 bytes; with no range, from is 0 and the reply is a 200 with the
            // whole body.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            // The flag is cleared by the first request that gets this far, whatever its range, so
            // at most one response is ever cut, and only one that starts at byte 0.
            val cut = cutFirstBody && from == 0
            cutFirstBody = false
            runCatching {
                // A cut response still declares body.size as its length but writes only half of
                // it, so the client sees a short body and must resume with a range from the bytes
                // it kept.
                ex.responseBody.write(body, from, if (cut) body.size / 2 else body.size - from)
                ex.responseBody.flush()
            }
            runCatching { ex.close() }
        }
        server.start()
        // Package URLs are built under /models, the same prefix that every key in files uses.
        base = "http://127.0.0.1:${server.address.port}/models"
    }

    @After
    fun stop() {
        server.stop(0)
        root.deleteRecursively()
    }

    /**
     * With stored set, each entry is written uncompressed. ZipOutputStream needs the size,
     * compressed size and CRC set before putNextEntry for such entries, and the raw bytes land in
     * the archive so a test can alter one of them.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>, stored: Boolean = false): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((name, data) in entries) {
                val e = ZipEntry(name)
                if (stored) {
                    e.method = ZipEntry.STORED
                    e.size = data.size.toLong(); e.compressedSize = e.size
                    e.crc = CRC32().apply { update(data) }.value
                }
                z.putNextEntry(e); z.write(data); z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private val fileEvents = mutableListOf<String>()

    /**
     * Blocks until onComplete or onError counts the latch down, and fails the test after 30 s;
     * byte progress is ignored while file progress is recorded in fileEvents.
     */
    private fun awaitDownload(start: (OfflineModelManager.DownloadCallback) -> Unit): String? {
        val latch = CountDownLatch(1)
        var error: String? = null
        start(object : OfflineModelManager.DownloadCallback {
            override fun onProgress(fileName: String, downloaded: Long, total: Long) {}
            override fun onFileProgress(current: Int, total: Int, fileName: String) { fileEvents += "$current/$total $fileName" }
            override fun onComplete() = latch.countDown()
            override fun onError(message: String) { error = message; latch.countDown() }
        })
        assertTrue(latch.await(30, TimeUnit.SECONDS))
        return error
    }

    private fun download(vararg pkgs: TmkOfflineModelPackage) =
        awaitDownload { OfflineModelDownloader.downloadAll(root, pkgs.toList(), base, it) }

    @Test
    fun downloadsALanguagePairThroughTheSdk() {
        val context = RuntimeEnvironment.getApplication()
        // The SDK is given this server as its model base URL, so downloadLanguagePair fetches
        // asr/en.zip and mt/en2zh.zip from the files map.
        TmkTranslationSDK.init(context, TmkTransGlobalConfig.Builder().setOfflineModelBaseURL("$base/").build())
        files["/models/asr/en.zip"] = zip("en/am.bin" to byteArrayOf(1, 2))
        files["/models/mt/en2zh.zip"] = zip("en2zh/mt.bin" to byteArrayOf(3))
        assertFalse(OfflineModelManager.isLanguagePairReady(context, "en", "zh", needMt = true, needTts = false))
        val error = awaitDownload { OfflineModelManager.downloadLanguagePair(context, "en", "zh", needMt = true, needTts = false, callback = it) }
        // The manifest's file name and the downloader's temp folder are both hidden empty strings, so
        // their tokens are the same name: the first package is installed, then recording it fails.
        assertTrue(error!!.contains(ManifestStore(OfflineModelDownloader.getModelDirectory(context, null)).manifestFile.path))
        assertEquals(listOf("1/2 asr/en"), fileEvents)
        // After the error, the installed ASR package is ready on its own, while the pair that also
        // needs MT is not.
        assertTrue(OfflineModelManager.isLanguagePairReady(context, "en", "zh", needMt = false, needTts = false))
        assertFalse(OfflineModelManager.isLanguagePairReady(context, "en", "zh", needMt = true, needTts = false))
    }

    private fun asr(lang: String, baseUrl: String = base) = ModelPackageFactory.buildAsrPackage(root, lang, baseUrl)

    @Test
    fun resumesAfterACutBodyAndInstalls() {
        // Random(1) gives the same 200 000 bytes on every run, and random bytes hardly compress,
        // so half of the zip ends inside the entry data.
        val model = Random(1).nextBytes(200_000)
        files["/models/asr/en.zip"] = zip("en/model.bin" to model)
        cutFirstBody = true
        download(asr("en"))
        // A request for the zip with a range other than bytes=0- shows the downloader resumed from
        // the bytes it had rather than starting over.
        assertTrue(requests.any { it.startsWith("/models/asr/en.zip bytes=") && !it.endsWith("bytes=0-") })
        assertArrayEquals(model, File(asr("en").finalDir, "model.bin").readBytes())
    }

    @Test
    fun refusesACorruptEntryAndAZipSlipEntry() {
        val data = ByteArray(4096) { 7 }
        val corrupt = zip("en/model.bin" to data, stored = true)
        // Because the entry is stored, the zip's headers stay readable after this change, and only
        // the entry's CRC check can fail.
        corrupt[corrupt.size / 2] = 9 // inside the stored data
        files["/models/asr/en.zip"] = corrupt
        assertTrue(download(asr("en"))!!.contains("CRC"))
        // The entry name climbs one level above the package's extract directory, and the download
        // must refuse it with an error mentioning outside.
        files["/models/asr/de.zip"] = zip("../evil.bin" to data)
        assertTrue(download(asr("de"))!!.contains("outside"))
        assertFalse(File(asr("de").extractParentDir, "evil.bin").exists())
        // Neither failed package is installed: no final directory exists for en or for de.
        assertFalse(asr("en").finalDir.exists() || asr("de").finalDir.exists())
    }

    @Test
    fun failsWith404AfterThreeTries() {
        // No body is registered for fr, so every request gets a 404; the error names it, and the
        // server saw exactly three requests.
        assertTrue(download(asr("fr"))!!.contains("404"))
        assertEquals(3, requests.count { it.startsWith("/models/asr/fr.zip") })
    }

    @Test
    fun packageStateFollowsTheManifest() {
        // A store of its own: in the models root its file name meets the downloader's temp folder.
        val store = ManifestStore(File(root, "manifest"))
        // With no manifest entry and no final directory, the package reads as not downloaded; a
        // final directory with a file plus an entry makes it READY.
        assertEquals(TmkOfflineModelPackageState.NOT_DOWNLOADED, OfflineModelDownloader.getPackageState(root, store, asr("en")))
        asr("en").finalDir.mkdirs()
        File(asr("en").finalDir, "model.bin").writeBytes(byteArrayOf(1))
        store.putPackageEntry(asr("en"), base, true)
        assertEquals(base, store.readManifest().baseURL)
        // The entry's version is the package URL, so a package built from another base URL carries
        // a different URL and reads as NEEDS_UPDATE.
        assertEquals(asr("en").url, store.readManifest().packages["asr/en"]!!.version)
        assertEquals(TmkOfflineModelPackageState.READY, OfflineModelDownloader.getPackageState(root, store, asr("en")))
        val moved = asr("en", "http://127.0.0.1:1/other")
        assertEquals(TmkOfflineModelPackageState.NEEDS_UPDATE, OfflineModelDownloader.getPackageState(root, store, moved))
        // An entry written without replacing the base URL keeps the manifest's base URL.
        store.putPackageEntry(asr("de", "http://127.0.0.1:1/other"), "http://127.0.0.1:1/other", false)
        assertEquals(base, store.readManifest().baseURL)
        // The manifest now holds entries for both asr/en and asr/de, keyed by package path.
        assertEquals(2, store.readManifest().packages.size)
        // A partial download left behind makes a missing package incomplete, and the resolver says so.
        ModelDownloader(root).getTempFile(asr("it")).writeBytes(byteArrayOf(1))
        val failure = ModelPackageResolver.resolve(root, asr("it")) as ModelPackageResolver.ModelCheckResult.Failure
        assertEquals(TmkOfflineModelPackageState.DOWNLOAD_INCOMPLETE, failure.issue.state)
        assertEquals(ModelDescriptor.CheckStatus.MISSING, failure.issue.status)
    }
}
