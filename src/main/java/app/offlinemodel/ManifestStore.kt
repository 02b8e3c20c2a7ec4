/*
 * Keeps a JSON manifest in manifestDir that maps package names to their version and install time,
 * along with a shared base URL. Each public update holds the lock while it reads the whole file
 * through readManifest, changes it, and rewrites it through writeManifest.
 */
package app.offlinemodel

import cipher.StringCipher
import co.rendania.translation.offlinemodel.TmkOfflineModelManifest
import co.rendania.translation.offlinemodel.TmkOfflineModelManifestEntry
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ManifestStore(
    val manifestDir: File,
) {
    val gson = Gson()
    val lock = ReentrantLock()
    /**
     * The file name comes from StringCipher when the store is built, and the file sits directly
     * under manifestDir.
     */
    val manifestFile = File(manifestDir, StringCipher.impl.decrypt(byteArrayOf(), byteArrayOf()))

    fun readBaseURL(): String? {
        lock.withLock {
            if (!manifestFile.exists()) return null
            return readManifest().baseURL
        }
    }

    /**
     * An existing entry with the same name is replaced, stamped with the current time in
     * milliseconds. The base URL changes only when replaceBaseURL is true.
     */
    fun putPackageEntry(pkg: TmkOfflineModelPackage, baseURL: String, replaceBaseURL: Boolean) {
        lock.withLock {
            val currentManifest = readManifest()
            val manifest = TmkOfflineModelManifest.copyWithBaseURL(
                currentManifest,
                if (replaceBaseURL) baseURL else currentManifest.baseURL,
            )
            manifest.packages[pkg.name] = TmkOfflineModelManifestEntry(
                pkg.version,
                System.currentTimeMillis(),
            )
            writeManifest(manifest)
        }
    }

    fun updateBaseURL(baseURL: String) {
        lock.withLock {
            val manifest = TmkOfflineModelManifest.copyWithBaseURL(
                readManifest(),
                baseURL,
            )
            writeManifest(manifest)
        }
    }

    /**
     * Never throws: a missing file, JSON that parses to null, or any error yields an empty
     * manifest, which the next write then replaces. It takes no lock, so callers must hold it.
     */
    fun readManifest(): TmkOfflineModelManifest {
        return try {
            if (!manifestFile.exists()) {
                return TmkOfflineModelManifest()
            }
            gson.fromJson(manifestFile.readText(), TmkOfflineModelManifest::class.java)
                ?: TmkOfflineModelManifest()
        } catch (e: Throwable) {
            TmkOfflineModelManifest()
        }
    }

    fun writeManifest(manifest: TmkOfflineModelManifest) {
        manifestDir.mkdirs()
        manifestFile.writeText(gson.toJson(manifest))
    }
}
