/*
 * Locale list snapshot kept in KvStore: the in-memory form (catalog version, response, time it was
 * cached) and the stored DTOs written by LocaleSnapshotMapper. The DTO's version is the storage
 * format version; fromDto reads back only format 1.
 */
package co.rendania.translation

import co.rendania.translation.model.TmkLocaleListResponse

data class LocaleListSnapshot(
    val version: String?,
    val response: TmkLocaleListResponse,
    val cachedAt: Long,
)

internal data class LocaleListSnapshotDto(
    val savedAt: Long = 0L,
    val defaultLocale: String? = null,
    val languages: List<LocaleLanguageSnapshotDto>? = null,
    val version: Int = 1,
)

internal data class LocaleLanguageSnapshotDto(
    val code: String?,
    val displayName: String?,
    val locales: List<LocaleItemSnapshotDto>?,
)

internal data class LocaleItemSnapshotDto(
    val code: String?,
    val displayName: String?,
)
