/*
 * Root of the offline model directory, readiness and download state of one package, and the download
 * of a package list: one package after another on a background thread, each fetched, unzipped and
 * installed by ModelDownloader and then recorded in the ManifestStore.
 */
package app.offlinemodel

import android.content.Context
import android.os.Handler
import android.os.Looper
import co.rendania.offlinesdk.OfflineModelManager
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object OfflineModelDownloader {
    /** [type] is passed on to Context.getExternalFilesDir; internal storage when that is unavailable. */
    fun getModelDirectory(context: Context, type: String?): File =
        File(context.getExternalFilesDir(type) ?: context.filesDir, OfflineModelManager.MODEL_ROOT_DIR)

    fun isPackageReady(context: Context, id: String, type: String?): Boolean =
        ModelDescriptor.check(File(getModelDirectory(context, type), id), true) == ModelDescriptor.CheckStatus.READY

    fun getPackageState(dir: File, manifestStore: ManifestStore, pkg: TmkOfflineModelPackage): TmkOfflineModelPackageState {
        val manifest = manifestStore.readManifest()
        val entry = manifest.packages[pkg.name]
        return when {
            entry != null && (entry.version != pkg.version || manifest.baseURL != pkg.baseURL) -> TmkOfflineModelPackageState.NEEDS_UPDATE
            ModelDownloader(dir).getTempFile(pkg).exists() -> TmkOfflineModelPackageState.DOWNLOAD_INCOMPLETE
            ModelDescriptor.isPackageValid(pkg) -> TmkOfflineModelPackageState.READY
            else -> TmkOfflineModelPackageState.NOT_DOWNLOADED
        }
    }

    fun downloadAll(
        rootDir: File,
        packages: List<TmkOfflineModelPackage>,
        baseUrl: String,
        callback: OfflineModelManager.DownloadCallback,
    ) {
        Thread {
            try {
                val downloader = ModelDownloader(rootDir)
                val manifestStore = ManifestStore(rootDir)
                packages.forEachIndexed { i, pkg ->
                    callback.onFileProgress(i + 1, packages.size, pkg.name)
                    downloader.download(pkg, DownloadCallbackAdapter(callback))
                    manifestStore.putPackageEntry(pkg, baseUrl, true)
                }
                callback.onComplete()
            } catch (e: Throwable) {
                callback.onError(e.message ?: e.toString())
            }
        }.start()
    }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

internal fun runOnMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}

/** Replaces the entry with the same package key, or appends it. */
internal fun updatePackageInfo(
    lock: ReentrantLock,
    packages: MutableList<TmkOfflineModelPackageInfo>,
    listener: TmkOfflineModelDownloadListener?,
    info: TmkOfflineModelPackageInfo,
) {
    lock.withLock {
        val i = packages.indexOfFirst { it.packageKey == info.packageKey }
        if (i >= 0) packages[i] = info else packages.add(info)
    }
}

/** Reports the bytes of all packages together, under an empty key, on the main thread. */
internal fun reportTotalProgress(stats: SizeTracker, listener: TmkOfflineModelDownloadListener?) {
    val downloaded = stats.committedSizes.values.sum()
    val total = stats.totalBytes.get()
    runOnMainThread { listener?.onOfflineModelDownloadProgress("", 0, 0, downloaded, total) }
}
