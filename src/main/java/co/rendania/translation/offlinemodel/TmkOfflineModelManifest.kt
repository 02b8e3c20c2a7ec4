/*
 * Gson-mapped manifest holding a format version, a base URL and an insertion-ordered map from
 * package key to its entry. The constructor defaults are version 1, an empty URL and an empty map.
 */
package co.rendania.translation.offlinemodel

import com.google.gson.annotations.SerializedName

internal data class TmkOfflineModelManifest(
    @SerializedName("manifestVersion")
    val manifestVersion: Int = 1,
    @SerializedName("baseURL")
    val baseURL: String = "",
    @SerializedName("packages")
    val packages: MutableMap<String, TmkOfflineModelManifestEntry> = LinkedHashMap(),
) {
    companion object {
        /**
         * Builds a new manifest that changes only baseURL and reuses the same packages map object,
         * not a copy.
         */
        fun copyWithBaseURL(manifest: TmkOfflineModelManifest, baseURL: String): TmkOfflineModelManifest {
            return TmkOfflineModelManifest(
                manifestVersion = manifest.manifestVersion,
                baseURL = baseURL,
                packages = manifest.packages,
            )
        }
    }
}
