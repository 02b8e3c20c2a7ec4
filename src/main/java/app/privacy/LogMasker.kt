/*
 * Masks log text with three case-insensitive regex passes run in a fixed order. The first keeps
 * the outer groups of each match around a mask, the second keeps only the leading group, and the
 * third replaces whole matches. The patterns are decrypted once, when the object is first
 * initialized.
 */
package app.privacy

import app.crypto2.StringFogHolder

/**
 * 日志脱敏器：按三条规则把匹配到的内容替换为掩码。
 */
object LogMasker {

    // 匹配后保留第 1、3 组，中间部分替换为 ***
    private val middleMaskRegex = Regex(
        StringFogHolder.instance.decrypt(
            byteArrayOf(
                98, -9, 58, -34, -124, -43, -63, -14, 56, -118, 102, -114, -43, -59, -36, -21, 38, -68, 113, -124,
                -48, -45, -41, -21, 41, -71, 123, -124, -48, -44, -19, -28, 47, -74, 96, -124, -54, -36, -42, -14,
                60, -68, 113, -124, -31, -48, -57, -11, 38, -68, 113, -66, -43, -59, -53, -21, 61, -89, 115, -111,
                -50, -59, -42, -56, 39, -70, 118, -124, -46, -1, -48, -30, 36, -79, 126, -124, -31, -60, -41, -4,
                54, -80, 124, -126, -52, -39, -62, -29, 47, -79, 77, -126, -47, -50, -58, -14, 36, -95, 110, -128,
                -35, -61, -41, -28, 57, -118, 102, -114, -43, -59, -36, -21, 56, -80, 116, -109, -37, -45, -38, -56,
                62, -70, 121, -124, -48, -119, -112, -53, 57, -1, 40, -67, -51, -118, -112, -66, 98, -114, 76, -61,
                -29, -118, -101, -65, 104, -4
            ),
            byteArrayOf(74, -43, 18, -31, -66, -96, -78, -105)
        ),
        RegexOption.IGNORE_CASE
    )

    // 匹配后保留第 1 组，其余部分替换为 ***
    private val tailMaskRegex = Regex(
        StringFogHolder.instance.decrypt(
            byteArrayOf(
                69, 28, 124, -55, -76, 84, -67, -16, 2, 70, 42, -119, -108, 85, -96, -9, 3, 72, 27, -34, -90, 72, -82,
                -10, 12, 64, 54, -127, -112, 8, -107, -21, 71, 14, 31, -128, -33, 8, -31, -74, 70, 29
            ),
            byteArrayOf(109, 52, 67, -13, -11, 33, -55, -104)
        ),
        RegexOption.IGNORE_CASE
    )

    // 匹配内容整体替换为固定文本
    private val replaceAllRegex = Regex(
        StringFogHolder.instance.decrypt(
            byteArrayOf(
                -38, 37, -121, 124, -86, -85, -93, 20, -77, 27, -89, 35, -107, -72, -46, 29, -88, 109, -33, 32, -112,
                -89, -44, 72, -91, 109, -69, 37
            ),
            byteArrayOf(-104, 64, -26, 14, -49, -39, -1, 103)
        ),
        RegexOption.IGNORE_CASE
    )

    /**
     * Requires the middle pattern to define at least three groups. Group 2 is dropped, so a match
     * whose groups are "a", "b" and "c" becomes "a***c".
     */
    private fun maskMiddleMatch(m: MatchResult): CharSequence =
        m.groupValues[1] + "***" + m.groupValues[3]

    /**
     * Everything in the match after group 1 is replaced, including any later groups.
     */
    private fun maskTailMatch(m: MatchResult): CharSequence =
        m.groupValues[1] + "***"

    /**
     * 对完整消息进行脱敏处理。
     *
     * @param message 原始日志消息
     * @return 脱敏后的消息
     */
    @JvmStatic
    fun maskSensitive(message: String): String {
        var result = message
        // Each pass runs on the previous pass's output, so later patterns see the inserted ***
        // rather than the original text.
        result = middleMaskRegex.replace(result, ::maskMiddleMatch)
        result = tailMaskRegex.replace(result, ::maskTailMatch)
        // This pass uses a fixed string instead of a function, so every match gets the same text
        // whatever its groups. That string is decrypted again on every call.
        result = replaceAllRegex.replace(result, StringFogHolder.instance.decrypt(byteArrayOf(), byteArrayOf()))
        return result
    }
}
