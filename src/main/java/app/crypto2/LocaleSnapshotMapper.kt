/*
 * Converts locale-list snapshots to and from their stored DTO form, and derives a storage key from
 * a server URL. toDto copies the snapshot field by field. fromDto cleans the data on the way back:
 * it drops entries with blank codes and fills missing names from the codes. It returns null for
 * snapshots it cannot use.
 */
package app.crypto2

import co.rendania.translation.LocaleItemSnapshotDto
import co.rendania.translation.LocaleLanguageSnapshotDto
import co.rendania.translation.LocaleListSnapshot
import co.rendania.translation.LocaleListSnapshotDto
import co.rendania.translation.model.TmkLocaleItem
import co.rendania.translation.model.TmkLocaleLanguage
import co.rendania.translation.model.TmkLocaleListResponse

internal object LocaleSnapshotMapper {
    /**
     * Only codes and display names are copied from the response. savedAt and defaultLocale come
     * from the snapshot itself (its cachedAt and version).
     */
    @JvmStatic
    internal fun toDto(snapshot: LocaleListSnapshot): LocaleListSnapshotDto {
        val response = snapshot.response
        return LocaleListSnapshotDto(
            savedAt = snapshot.cachedAt,
            defaultLocale = snapshot.version,
            languages = response.languages.map { language ->
                LocaleLanguageSnapshotDto(
                    code = language.code,
                    displayName = language.displayName,
                    locales = language.locales.map { locale ->
                        LocaleItemSnapshotDto(locale.code, locale.displayName)
                    },
                )
            },
        )
    }

    @JvmStatic
    internal fun fromDto(dto: LocaleListSnapshotDto): LocaleListSnapshot? {
        // Only snapshots of format version 1 are read back.
        if (dto.version != 1) return null
        // A language whose trimmed code is empty is dropped. A blank display name falls back to
        // the code, so a code of " en " with an empty name becomes en/en.
        val languages = dto.languages.orEmpty().mapNotNull { languageDto ->
            val languageCode = languageDto.code?.trim().orEmpty()
            if (languageCode.isEmpty()) return@mapNotNull null
            val languageName = languageDto.displayName?.takeIf { it.isNotBlank() } ?: languageCode
            val languages = languageDto.locales.orEmpty()
            val locales = languages.mapNotNull { localeDto ->
                val code = localeDto.code?.trim().orEmpty()
                if (code.isEmpty()) return@mapNotNull null
                val displayName = localeDto.displayName?.takeIf { it.isNotBlank() } ?: code
                TmkLocaleItem(code, displayName)
            }
            TmkLocaleLanguage(
                code = languageCode,
                displayName = languageName,
                locales = locales.ifEmpty { listOf(TmkLocaleItem(languageCode, languageName)) },
            )
        }
        // A snapshot with no usable languages is treated as unreadable, the same as a wrong
        // version.
        if (languages.isEmpty()) return null
        return LocaleListSnapshot(
            version = dto.defaultLocale,
            response = TmkLocaleListResponse(dto.defaultLocale, languages),
            cachedAt = dto.savedAt,
        )
    }

    /**
     * URLs that differ only in surrounding spaces, trailing slashes or letter case map to the same
     * key. Null or empty input gives one fixed decoded key.
     */
    @JvmStatic
    internal fun normalizeKey(serverUrl: String?): String {
        val normalized = serverUrl?.trim()?.trimEnd('/')?.lowercase()
        if (normalized.isNullOrEmpty()) return StringFogHolder.Decryptor.decrypt(
            byteArrayOf(0, -14, 90, -67, -68, 124),
            byteArrayOf(110, -99, 56, -36, -49, 25, 106, 124)
        )
        // Masking with 0xffffffff turns the signed 32-bit hash into its unsigned value, so the hex
        // key never has a minus sign. For example, a hash of -1 becomes ffffffff.
        val hash = normalized.hashCode().toLong() and 0xffffffffL
        return hash.toString(16)
    }
}
