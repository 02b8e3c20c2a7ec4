/*
 * Manifest record for one package: a version string and a downloadedAt number.
 */
package co.rendania.translation.offlinemodel

import com.google.gson.annotations.SerializedName

internal data class TmkOfflineModelManifestEntry(
    @SerializedName("version")
    val version: String,
    @SerializedName("downloadedAt")
    val downloadedAt: Long,
)
