package app.offlinemodel

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo

/** Events of one package while ModelDownloader fetches, unzips and installs it. */
internal interface PackageEventListener {
    fun onStateChanged(info: TmkOfflineModelPackageInfo)
    fun onDownloadProgress(info: TmkOfflineModelPackageInfo)
    fun onUnzipProgress(info: TmkOfflineModelPackageInfo)
}
