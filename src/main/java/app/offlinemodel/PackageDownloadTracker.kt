/*
 * Handles the events of one package in a multi-package offline model download. Each event is
 * stamped with this package's position (`packageIndex` of `packageCount`) before it is written
 * into the shared `packages` list via `updatePackageInfo` under `lock`. Download progress also
 * feeds the byte counts in `statsStore`, triggers the aggregate `reportTotalProgress`, and then
 * notifies the listener per package on the main thread.
 */
package app.offlinemodel

import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import java.util.concurrent.locks.ReentrantLock

internal class PackageDownloadTracker(
    private val packageIndex: Int,
    private val packageCount: Int,
    private val lock: ReentrantLock,
    private val packages: MutableList<TmkOfflineModelPackageInfo>,
    private val listener: TmkOfflineModelDownloadListener?,
    private val statsStore: SizeTracker
) : PackageEventListener {
    override fun onStateChanged(info: TmkOfflineModelPackageInfo) {
        // Incoming info does not carry this package's position, so every event is copied with
        // `index` and `total` overwritten.
        val updated = info.copy(index = packageIndex, total = packageCount)
        updatePackageInfo(lock, packages, listener, updated)
    }

    override fun onDownloadProgress(info: TmkOfflineModelPackageInfo) {
        val updated = info.copy(index = packageIndex, total = packageCount)
        updatePackageInfo(lock, packages, listener, updated)
        val packageKey = updated.packageKey
        val downloaded = updated.downloadedBytes
        val total = updated.totalBytes
        if (total > 0) {
            val current = statsStore.sizes[packageKey] ?: 0L
            // The recorded size only ever grows. With 500 recorded, a report of 400 leaves 500,
            // and reports of zero or less are skipped.
            if (total > current) {
                statsStore.updateSize(packageKey, total)
            }
        }
        // Downloaded bytes are clamped at zero, so a report of -1 is stored as 0 and cannot reduce
        // the aggregate.
        statsStore.committedSizes[packageKey] = downloaded.coerceAtLeast(0L)
        // Aggregate progress is reported before the per-package callback, which is queued to the
        // main thread.
        reportTotalProgress(statsStore, listener)
        runOnMainThread {
            notifyDownloadProgress(listener, updated)
        }
    }

    /**
     * Unzip progress updates the package list and the listener but leaves `statsStore` untouched.
     */
    override fun onUnzipProgress(info: TmkOfflineModelPackageInfo) {
        val updated = info.copy(index = packageIndex, total = packageCount)
        updatePackageInfo(lock, packages, listener, updated)
        runOnMainThread {
            notifyUnzipProgress(listener, updated)
        }
    }

    private fun notifyDownloadProgress(
        listener: TmkOfflineModelDownloadListener?,
        info: TmkOfflineModelPackageInfo
    ) {
        listener?.onOfflineModelDownloadProgress(
            key = info.packageKey,
            index = packageIndex,
            total = packageCount,
            downloadedBytes = info.downloadedBytes,
            totalBytes = info.totalBytes
        )
    }

    private fun notifyUnzipProgress(
        listener: TmkOfflineModelDownloadListener?,
        info: TmkOfflineModelPackageInfo
    ) {
        listener?.onOfflineModelUnzipProgress(
            key = info.packageKey,
            percent = info.unzipProgress
        )
    }
}
