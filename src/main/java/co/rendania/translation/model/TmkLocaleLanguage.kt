package co.rendania.translation.model

/**
 * 表示语言及其对应的locale列表。
 */
data class TmkLocaleLanguage(
    val code: String,
    val displayName: String,
    val locales: List<TmkLocaleItem>
)
