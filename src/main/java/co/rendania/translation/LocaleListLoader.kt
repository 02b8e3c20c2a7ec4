/*
 * Loads the locale catalog for one session kind, trying the server first and the stored KvStore
 * snapshot second. The request carries a version from the caller or from the snapshot. A reply
 * with languages is saved and returned; otherwise the cached list is returned, or one unversioned
 * retry is made.
 */
package co.rendania.translation

import app.crypto2.GsonHolder
import app.crypto2.LocaleSnapshotMapper
import co.rendania.translation.model.TmkLocaleListResponse
import app.storage.KvStore

internal class LocaleListLoader(
    private val authSession: AuthSession,
    private val repository: TranslationLocaleRepository,
    private val version: String?
) {
    suspend fun execute(): TmkLocaleListResponse {
        val baseUrl = repository.baseUrlProvider()
        val key = authSession.snapshotKey(baseUrl)
        val store = repository.snapshotStore as GsonHolder
        fun loadSnapshot(): LocaleListSnapshot? {
            return try {
                val raw = KvStore.getString(key, "")
                if (raw.isEmpty()) return null
                val dto = store.gson.fromJson(raw, LocaleListSnapshotDto::class.java)
                val mapped = dto?.let { LocaleSnapshotMapper.fromDto(it) }
                // Falls back to parsing the stored text as a snapshot when the DTO does not map.
                mapped
                    ?: store.gson.fromJson(raw, LocaleListSnapshot::class.java)?.takeIf { it.response.languages.isNotEmpty() }
            } catch (e: Exception) {
                // Any failure to read or parse the snapshot counts as having no snapshot.
                null
            }
        }
        val cached = loadSnapshot()
        val validCache = cached?.takeIf { repository.hasLanguages(it.response) }
        // For example, a version of " 2 " is sent as "2", while a blank one falls back to the
        // valid cache's version and then to any cached version.
        val cacheVersion = version?.trim()?.takeIf { it.isNotEmpty() } ?: validCache?.version ?: cached?.version

        val response = repository.fetchLocales(authSession, cacheVersion, validCache)
        if (repository.hasLanguages(response)) {
            repository.saveSnapshot(key, validCache, response)
            return response
        }

        // A cached list with languages wins over an empty reply, and no retry is made.
        validCache?.response?.let { return it }

        // With no version, the first request was already unversioned and had no valid cache, so a
        // retry would send the same request.
        if (cacheVersion == null) {
            return response
        }

        // Retry without a version when the versioned request returned no languages.
        val refreshed = repository.fetchLocales(authSession, null, null)
        if (repository.hasLanguages(refreshed)) {
            repository.saveSnapshot(key, null, refreshed)
        }
        return refreshed
    }
}
