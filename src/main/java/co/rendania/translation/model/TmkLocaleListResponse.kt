/*
 * Holds a locale list response (version and languages), recomputing the deduplicated locale
 * options on every access.
 */
package co.rendania.translation.model

data class TmkLocaleListResponse(
    val version: String?,
    val languages: List<TmkLocaleLanguage>
) {
    /**
     * 所有语言的locale，按code去重并保留首次出现的顺序。
     */
    val localeOptions: List<TmkLocaleItem>
        get() = languages
            .flatMap { it.locales }
            .distinctBy { it.code }
}
