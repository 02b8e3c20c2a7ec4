/*
 * Snapshot of one offline package's state, position (index of total), byte and unzip progress and
 * local directory; totalBytes defaults to -1.
 */
package co.rendania.translation.offlinemodel

data class TmkOfflineModelPackageInfo(
    val packageKey: String,
    val type: String,
    val name: String,
    val state: TmkOfflineModelPackageState,
    val index: Int = 0,
    val total: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = -1L,
    val unzipProgress: Double = 0.0,
    val localDirectory: String,
)
