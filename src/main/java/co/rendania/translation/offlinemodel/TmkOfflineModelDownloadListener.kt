package co.rendania.translation.offlinemodel

/** Progress of an offline model download, on the main thread. */
interface TmkOfflineModelDownloadListener {
    fun onOfflineModelDownloadProgress(key: String, index: Int, total: Int, downloadedBytes: Long, totalBytes: Long)
    fun onOfflineModelUnzipProgress(key: String, percent: Double)
}
