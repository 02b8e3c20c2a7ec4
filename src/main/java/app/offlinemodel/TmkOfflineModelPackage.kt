/*
 * Describes one offline model package and turns it into a status record for the package. The name
 * is split at its first slash, and version defaults to url, which putPackageEntry records.
 */
package app.offlinemodel

import cipher.StringCipher
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File

data class TmkOfflineModelPackage(
    val name: String,
    val url: String,
    val extractParentDir: File,
    val finalDir: File,
    val folderName: String,
    val version: String = url,
    val baseURL: String,
) {
    /**
     * Slashes become underscores, so "a/b" gives "a_b".
     */
    val safeName: String = name.replace('/', '_')
    val isSpecialName: Boolean =
        name == StringCipher.impl.decrypt(byteArrayOf(), byteArrayOf(37, 41, -123, -32, -110, 94, 120, 29))

    /**
     * Defaults give a record with no progress, and totalBytes -1 marks an unknown size. A name
     * without a slash yields the whole name for both parts.
     */
    fun toPackageInfo(
        state: TmkOfflineModelPackageState,
        taskIndex: Int = 0,
        totalTasks: Int = 0,
        downloadedBytes: Long = 0L,
        totalBytes: Long = -1L,
        unzipProgress: Double = 0.0,
    ): TmkOfflineModelPackageInfo =
        TmkOfflineModelPackageInfo(
            name,
            name.substringBefore('/'),
            name.substringAfter('/'),
            state,
            taskIndex,
            totalTasks,
            downloadedBytes,
            totalBytes,
            unzipProgress,
            finalDir.absolutePath,
        )
}
