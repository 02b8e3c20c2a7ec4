/*
 * Adapts package events to an `OfflineModelManager.DownloadCallback`. State changes only go to
 * `SdkDiagnosisManager` as a log line, with a tag taken from `StringFogHolder`. Download progress
 * is forwarded, and unzip progress is dropped.
 */
package app.offlinemodel

import app.crypto2.StringFogHolder
import co.rendania.offlinesdk.OfflineModelManager
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo

internal class DownloadCallbackAdapter(
    private val callback: OfflineModelManager.DownloadCallback
) : PackageEventListener {
    override fun onStateChanged(info: TmkOfflineModelPackageInfo) {
        SdkDiagnosisManager.logSdk(
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(107, -29, 7, -83, -84, -17, 14, -116, 81, -21, 33, -115, -82, -20, 14, -88, 94, -32, 13, -123, -81, -5),
                byteArrayOf(63, -114, 108, -30, -54, -119, 98, -27)
            ),
            "package state ${info.packageKey}: ${info.state}"
        )
    }

    override fun onDownloadProgress(info: TmkOfflineModelPackageInfo) {
        // Raw byte counts pass through unchanged on the calling thread. There is no index
        // stamping, size tracking or main-thread posting here, unlike `PackageDownloadTracker`.
        callback.onProgress(info.packageKey, info.downloadedBytes, info.totalBytes)
    }

    override fun onUnzipProgress(info: TmkOfflineModelPackageInfo) {
        // Unzip progress is not forwarded.
    }
}
