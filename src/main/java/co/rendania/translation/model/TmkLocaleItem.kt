package co.rendania.translation.model

/**
 * 表示某语言下的一个可选locale。
 */
data class TmkLocaleItem(
    val code: String,
    val displayName: String
)
