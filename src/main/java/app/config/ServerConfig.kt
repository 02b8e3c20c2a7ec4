/*
 * Holds the mutable base addresses for the business, captain and engine services, all starting
 * from a decrypted default. applyBaseUrl derives all three from one validated address. updateUrl
 * sets business and engine from two separate addresses and then derives captain from engine by
 * removing a decrypted suffix. Both return false and leave every address unchanged when input
 * fails the prefix check in isValidUrl.
 */
package app.config

import app.api.ApiEndpoint
import app.crypto2.StringFogHolder
import app.privacy.LogForwarder

object ServerConfig {
    val defaultUrl: String = StringFogHolder.impl.decrypt(
        byteArrayOf(
            97, -115, -30, -54, 118, 46, -20, 93, 125, -108, -3, -105, 113, 102, -94, 28,
            122, -107, -9, -50, 108, 123, -83, 95, 125, -100, -27, -50, 43, 96, -86, 31,
            108, -110, -13, -50, 113, 120, -90, 92, 103, -100, -30, -107,
        ),
        byteArrayOf(9, -7, -106, -70, 5, 20, -61, 114),
    )
    val logTag: String = StringFogHolder.impl.decrypt(
        byteArrayOf(43, 23, -55, -28, 81, 11, 47, -70, 20),
        byteArrayOf(120, 103, -84, -127, 50, 99, 122, -56),
    )

    // Captain 使用的基础地址。
    var captainUrl: String = defaultUrl

    // business 使用的基础地址。
    var businessUrl: String = defaultUrl

    // 引擎使用的基础地址，applyBaseUrl 时拼到 `apis/` 下。
    var engineBaseUrl: String = defaultUrl

    init {
        // 仅触发 ApiEndpoint 的类初始化
        ApiEndpoint.Production
    }

    /**
     * 应用基础地址配置，并补齐不同服务对应的最终请求地址。
     */
    fun applyBaseUrl(baseUrl: String): Boolean {
        // normalizeUrl trims before validating, so surrounding whitespace is dropped; an invalid
        // address returns false here before any field is written.
        val normalized = normalizeUrl(baseUrl) ?: return false
        // 仅触发 ApiEndpoint 的类初始化
        ApiEndpoint.Production
        businessUrl = normalized
        // For a normalized value X, engine becomes X followed by apis/, while business and captain
        // are both X itself.
        engineBaseUrl = "${normalized}apis/"
        captainUrl = normalized
        LogForwarder.debug(
            logTag,
            "applyBaseURL baseUrl:${businessUrl} captainUrl:${captainUrl} engineBaseUrl:${engineBaseUrl}",
        )
        return true
    }

    /**
     * 设置项目的 business 地址和 captain 地址。
     */
    fun updateUrl(project: ApiEndpoint, httpUrl: String, wsUrl: String): Boolean {
        // The log is written before validation, so rejected addresses are logged too.
        LogForwarder.debug(logTag, "setUrl,project:$project businessUrl:$httpUrl ,captainUrl:$wsUrl")

        // 校验 URL 格式（必须以 http/https 开头）
        if (!isValidUrl(httpUrl) || !isValidUrl(wsUrl)) {
            // If either address fails, both are rejected and no field is changed.
            return false
        }

        // httpUrl is kept as is when it already ends with the decrypted suffix; otherwise a slash
        // is appended.
        businessUrl = if (httpUrl.endsWith(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-106),
                    byteArrayOf(-71, -114, -62, -106, 59, -11, 19, 113),
                )
            )
        ) {
            httpUrl
        } else {
            "$httpUrl/"
        }
        engineBaseUrl = if (wsUrl.endsWith(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(55),
                    byteArrayOf(24, 114, -68, 12, -59, -128, -97, 71),
                )
            )
        ) {
            wsUrl
        } else {
            "$wsUrl/"
        }

        // captain is derived from the engine address just assigned, so this must follow that
        // assignment; if the engine address ends with the decrypted suffix, that suffix is
        // removed, otherwise captain equals the engine address.
        captainUrl = if (engineBaseUrl.endsWith(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-31, -98, -41, -67, -80),
                    byteArrayOf(-128, -18, -66, -50, -97, 121, 7, 43),
                )
            )
        ) {
            engineBaseUrl.removeSuffix(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-68, -67, 111, -126, -89),
                    byteArrayOf(-35, -51, 6, -15, -120, -106, 14, 13),
                )
            )
        } else {
            engineBaseUrl
        }

        return true
    }

    /**
     * Accepts the url only if it starts with one of the two decrypted prefixes and logs the
     * rejected value otherwise; nothing after the prefix is checked.
     */
    private fun isValidUrl(url: String): Boolean {
        val isValid = url.startsWith(
            StringFogHolder.impl.decrypt(
                byteArrayOf(65, -73, -91, 58, -40, 90, -10),
                byteArrayOf(41, -61, -47, 74, -30, 117, -39, 53),
            )
        ) || url.startsWith(
            StringFogHolder.impl.decrypt(
                byteArrayOf(-68, -9, -81, -73, 82, -115, 65, 2),
                byteArrayOf(-44, -125, -37, -57, 33, -73, 110, 45),
            )
        )
        if (!isValid) {
            LogForwarder.debug(logTag, "invalid URL: [$url] must start with http or https")
        }
        return isValid
    }

    /**
     * Returns null for input that fails isValidUrl after trimming; valid input gets a slash
     * appended unless it already ends with the decrypted suffix.
     */
    private fun normalizeUrl(baseUrl: String): String? {
        val normalized = baseUrl.trim()
        if (!isValidUrl(normalized)) {
            return null
        }
        return if (normalized.endsWith(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-73),
                    byteArrayOf(-104, -77, 92, -109, -100, -77, -54, 11),
                )
            )
        ) normalized else "$normalized/"
    }
}
