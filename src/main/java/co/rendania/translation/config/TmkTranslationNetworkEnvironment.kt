/*
 * Declares the environments a translation connection can target. Two file-level strings are also
 * produced here by passing embedded byte arrays through StringFogHolder.impl when the file's
 * top-level properties are initialized.
 */
package co.rendania.translation.config

import app.crypto2.StringFogHolder

// Base URL of the TEST environment.
private val testBaseURL = StringFogHolder.impl.decrypt(
    byteArrayOf(
        22, 100, 120, -103, -118, 5, -114, -124, 10, 125, 103, -60, -115, 77, -64, -59,
        13, 124, 109, -99, -112, 80, -49, -122, 10, 117, 127, -99, -41, 75, -56, -58,
        27, 123, 105, -99, -115, 83, -60, -123, 16, 117, 120, -58
    ),
    byteArrayOf(126, 16, 12, -23, -7, 63, -95, -85)
)

/**
 * Base URL of the PRE and MIRROR environments.
 */
private val preBaseURL = StringFogHolder.impl.decrypt(
    byteArrayOf(
        28, 20, -46, 102, 104, 47, 88, 100, 21, 16, -49, 59, 105, 116, 14, 37,
        17, 15, -120, 98, 114, 120, 18, 32, 17, 20, -46, 122, 126, 59, 20, 36,
        91
    ),
    byteArrayOf(116, 96, -90, 22, 27, 21, 119, 75)
)

/**
 * 翻译连接（在线翻译 / 离线模型下载）的网络环境。
 *
 * 说明：
 * - [TEST] 为默认值；[PRIVATE] 使用 [TmkTransGlobalConfig.Builder.setNetworkBaseURL] 设置的自定义域名。
 */
enum class TmkTranslationNetworkEnvironment {
    // The constants carry no data. TEST is the default in both the config and its Builder, and the
    // mapping to a URL happens in TmkNetworkEndpointConfig.
    PRE,
    MIRROR,
    PRIVATE,
    TEST,
}

/**
 * Resolves the translation service base URL for an environment: PRIVATE uses the custom URL set
 * through the Builder, TEST testBaseURL, PRE and MIRROR preBaseURL.
 */
class TmkNetworkEndpointConfig(
    private val environment: TmkTranslationNetworkEnvironment,
    private val customBaseURL: String?,
) {
    val resolvedBaseURL: String
        get() = when (environment) {
            TmkTranslationNetworkEnvironment.PRIVATE -> normalizeBaseURL(customBaseURL) ?: ""
            TmkTranslationNetworkEnvironment.TEST -> testBaseURL
            TmkTranslationNetworkEnvironment.PRE,
            TmkTranslationNetworkEnvironment.MIRROR -> preBaseURL
        }

    companion object {
        /** Trims the URL and drops trailing '/'; a blank URL gives null. */
        @JvmStatic
        fun normalizeBaseURL(url: String?): String? =
            url?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
    }
}
