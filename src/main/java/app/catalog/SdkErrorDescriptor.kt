package app.catalog

/**
 * 单条错误码描述。
 *
 * @param code             错误码原始整数
 * @param constantName     Java SDK 端常量名
 * @param category         错误范畴
 * @param chineseDescription 中文描述
 * @param englishDescription 英文描述
 */
data class SdkErrorDescriptor(
    val code: Int,
    val constantName: String,
    val category: Category,
    val chineseDescription: String,
    val englishDescription: String,
)
