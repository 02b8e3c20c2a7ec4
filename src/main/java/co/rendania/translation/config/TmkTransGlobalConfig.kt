/*
 * Holds the SDK-wide credentials, upstream tagging IDs, diagnosis switches and network settings.
 * Because the constructor is private, instances come only from Builder.build(), which copies every
 * staged Builder field into a fresh object. The Builder cleans input as it is set: blank strings
 * become null, installId is dropped when externalUserId is present, out-of-range timeouts become
 * null, and URLs pass through the endpoint configs' normalizers. The public vars can still be
 * reassigned after build() without any of that checking. The resolved URL getters recompute on
 * every read, so later changes to the environment or base URLs take effect immediately.
 */
package co.rendania.translation.config

/**
 * 翻译 SDK 全局配置对象。
 *
 * 可统一注入鉴权信息、诊断开关和网络环境设置。
 *
 * Global configuration object for the translation SDK.
 */
class TmkTransGlobalConfig private constructor() {
    /**
     * 应用 ID，由平台分配（默认 null）。
     * Application ID assigned by the platform.
     */
    var appId: String? = null

    /**
     * 应用密钥，由平台分配（默认 null）。
     * Application secret assigned by the platform.
     */
    var appSecret: String? = null

    /**
     * 在线翻译上游标签：租户 ID（可选）。
     * Upstream tagging: tenant ID (optional).
     */
    var tenantId: String? = null

    /**
     * 在线翻译上游标签：外部用户 ID（可选）。
     *
     * Upstream tagging: external user ID (optional).
     */
    var externalUserId: String? = null

    /**
     * 在线翻译上游标签：安装 ID（可选）。
     * 通过 Builder 设置时，仅在未提供 `externalUserId` 时生效；若两者同时设置，优先使用 `externalUserId`。
     *
     * Upstream tagging: install ID (optional). When set through the builder it is dropped
     * if [externalUserId] is set; [externalUserId] takes precedence over [installId].
     */
    var installId: String? = null

    /**
     * 诊断配置。
     *
     * Diagnosis configuration.
     */
    var diagnosisConfig: TmkDiagnosisConfig = TmkDiagnosisConfig()

    /**
     * 是否启用诊断记录，读写 [diagnosisConfig] 的 enabled 字段。
     *
     * Whether diagnosis is enabled; reads and writes the `enabled` field of [diagnosisConfig].
     */
    var diagnosisEnabled: Boolean
        get() = diagnosisConfig.enabled
        set(value) {
            // The config is replaced with a copy rather than changed in place, so a
            // TmkDiagnosisConfig instance held elsewhere, such as the one given to the Builder,
            // keeps its own enabled value.
            diagnosisConfig = diagnosisConfig.copy(enabled = value)
        }

    /**
     * 诊断数据是否镜像到 Logcat；默认开启。
     *
     * Whether diagnosis data is mirrored to Logcat. Defaults to enabled.
     */
    var diagnosisConsoleEnabled: Boolean = true

    /**
     * 诊断数据库持久化是否启用加密；默认开启。
     *
     * Whether diagnosis database persistence is encrypted. Defaults to enabled.
     */
    var diagnosisEncryptionEnabled: Boolean = true

    /**
     * 诊断加密使用的外部 RSA 公钥（可选）。
     *
     * Optional RSA public key used for external diagnosis encryption.
     */
    var diagnosisPublicKey: String? = null

    /**
     * 网络环境选择（默认 TEST）。
     * Network environment (default TEST).
     */
    var networkEnvironment: TmkTranslationNetworkEnvironment = TmkTranslationNetworkEnvironment.TEST

    /**
     * PRIVATE 场景使用的自建服务域名，不要以 `/` 结束。
     * 例如：https://translate.example.com
     *
     * Custom domain for PRIVATE deployment without trailing slash.
     * Example: https://translate.example.com
     */
    var networkBaseURL: String? = null

    /**
     * 本地识别离线模型服务地址。
     *
     * 格式要求同 [networkBaseURL]：不要以 `/` 结束。
     *
     * Base URL for offline speech recognition model downloads. The value must not end
     * with `/`.
     */
    var offlineModelBaseURL: String? = null

    /**
     * 本地识别离线模型服务地址的最终值。
     *
     * Resolved base URL for offline speech recognition model downloads.
     */
    val resolvedOfflineModelBaseURL: String
        get() = TmkOfflineModelEndpointConfig.resolveBaseURL(offlineModelBaseURL)

    /**
     * 网络超时时间（秒），通过 Builder 设置时范围为 1-2147483 秒。
     *
     * Network timeout in seconds; the builder accepts the range 1..2147483.
     */
    var networkTimeoutSeconds: Long? = null

    /**
     * 当前 [networkEnvironment] 最终生效的翻译服务 Base URL。
     *
     * Effective translation service base URL for the current [networkEnvironment].
     */
    val resolvedNetworkBaseURL: String
        get() = TmkNetworkEndpointConfig(
            networkEnvironment,
            networkBaseURL,
        ).resolvedBaseURL

    /**
     * 全局配置的构建器类，通过链式调用设置各项配置项。
     * Builder class for building the global configuration using the chained-call pattern.
     */
    class Builder {
        /**
         * These staged values repeat the outer class defaults (TEST environment, console and
         * encryption on), so calling build() with no setters gives the same state as a default
         * instance.
         */
        private var appId: String? = null
        private var appSecret: String? = null
        private var tenantId: String? = null
        private var externalUserId: String? = null
        private var installId: String? = null
        private var diagnosisConfig: TmkDiagnosisConfig = TmkDiagnosisConfig()
        private var diagnosisConsoleEnabled: Boolean = true
        private var diagnosisEncryptionEnabled: Boolean = true
        private var diagnosisPublicKey: String? = null
        private var networkEnvironment: TmkTranslationNetworkEnvironment = TmkTranslationNetworkEnvironment.TEST
        private var networkBaseURL: String? = null
        private var offlineModelBaseURL: String? = null
        private var networkTimeoutSeconds: Long? = null

        /**
         * Trims surrounding whitespace and turns an empty result into null, so "  abc " gives
         * "abc", while "   " and null both give null.
         */
        private fun trimToNull(value: String?): String? =
            value?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * 设置应用的认证 ID 和密钥，用于在线翻译鉴权（必填）。
         * Sets the application's credentials required for online translation authentication.
         *
         * @param appId 应用 ID — 由平台分配。[required]
         * @param secret 应用密钥 — 由平台分配。[required]
         */
        fun setAuth(
            appId: String,
            secret: String
        ): Builder {
            // Both values are stored exactly as passed, with no trimming or blank check. build()
            // does not require this call, so appId and appSecret stay null if it is never made.
            this.appId = appId
            this.appSecret = secret
            return this
        }

        /**
         * 设置在线翻译请求的上游标签信息（可选）。
         * Sets upstream tagging info for online translation requests (optional).
         *
         * @param tenantId 租户 ID。
         * @param externalUserId 外部用户 ID（优先级高于 installId）。
         * @param installId 安装 ID，仅用于未提供 externalUserId 的场景。
         */
        fun setOnlineAuthContext(
            tenantId: String? = null,
            externalUserId: String? = null,
            installId: String? = null
        ): Builder {
            // Every call overwrites all three tagging fields, so any argument left out resets a
            // value set by an earlier call back to null.
            this.tenantId = trimToNull(tenantId)
            this.externalUserId = trimToNull(externalUserId)
            // The check runs on the trimmed value, so a blank externalUserId counts as absent. For
            // example, ("t", " ", "i1") stores externalUserId null and installId "i1", while ("t",
            // "u", "i1") stores installId null.
            this.installId = if (this.externalUserId == null) {
                trimToNull(installId)
            } else {
                null
            }
            return this
        }

        /**
         * [Deprecated] 设置是否启用诊断记录功能。
         *
         * [Deprecated] Sets whether diagnosis recording is enabled.
         *
         * @param enabled true 表示开启诊断记录，false 表示关闭。
         */
        @Deprecated(
            "请使用 setDiagnosisConfig(TmkDiagnosisConfig) 设置诊断配置。",
            ReplaceWith("setDiagnosisConfig(TmkDiagnosisConfig(enabled = enabled))")
        )
        /**
         * Only enabled changes on a copy of the current config, so other fields from an earlier
         * setDiagnosisConfig call survive. A later setDiagnosisConfig call replaces the whole
         * config, enabled included.
         */
        fun setDiagnosisEnabled(enabled: Boolean): Builder {
            diagnosisConfig = diagnosisConfig.copy(enabled = enabled)
            return this
        }

        /**
         * 设置诊断配置。
         */
        fun setDiagnosisConfig(config: TmkDiagnosisConfig): Builder {
            // The whole config is replaced, so an enabled value set earlier through
            // setDiagnosisEnabled is lost unless the new config carries it.
            diagnosisConfig = config
            return this
        }

        /**
         * 设置是否将诊断数据输出到 Logcat（默认开启）。
         *
         * Controls whether diagnosis data is mirrored to Logcat (default: true).
         */
        fun setDiagnosisConsoleEnabled(enabled: Boolean): Builder {
            diagnosisConsoleEnabled = enabled
            return this
        }

        /**
         * 设置是否对诊断数据进行加密（默认开启）。
         *
         * Controls whether diagnosis data is encrypted at rest (default: true).
         */
        fun setDiagnosisEncryptionEnabled(enabled: Boolean): Builder {
            diagnosisEncryptionEnabled = enabled
            return this
        }

        /**
         * 设置诊断加密使用的外部 RSA 公钥（可选）。空白值视为未设置。
         */
        fun setDiagnosisPublicKey(publicKey: String?): Builder {
            // Trimming also strips newlines around the key text before it is stored.
            diagnosisPublicKey = trimToNull(publicKey)
            return this
        }

        /**
         * 设置翻译网络环境。
         *
         * Select translation environment.
         */
        fun setNetworkEnvironment(environment: TmkTranslationNetworkEnvironment): Builder {
            networkEnvironment = environment
            return this
        }

        /**
         * 设置 PRIVATE 私有化部署的域名（不要以 `/` 结尾）。
         * Sets the custom domain for PRIVATE deployment (must not end with `/`).
         */
        fun setNetworkBaseURL(url: String): Builder {
            // The URL is stored whatever the selected environment is. Which URL actually applies
            // is decided later in resolvedNetworkBaseURL through TmkNetworkEndpointConfig.
            this.networkBaseURL = TmkNetworkEndpointConfig.normalizeBaseURL(url)
            return this
        }

        /**
         * 设置本地识别离线模型服务地址（不要以 `/` 结尾）。
         *
         * Set the offline speech recognition model service base URL.
         */
        fun setOfflineModelBaseURL(url: String?): Builder {
            // Unlike setNetworkBaseURL, this accepts null, and whatever the normalizer returns
            // replaces any earlier value.
            this.offlineModelBaseURL = TmkOfflineModelEndpointConfig.normalizeBaseURL(url)
            return this
        }

        /**
         * 设置网络超时时间（秒）。合法范围 1-2147483 秒，超出范围时清除该配置。
         *
         * Sets network timeout in seconds. Supported range is 1..2147483 seconds;
         * values outside the range clear the setting.
         */
        fun setNetworkTimeout(seconds: Long): Builder {
            // The range is inclusive. For example, 30 is kept, while 0, -5 and 2147484 all store
            // null. An out-of-range value therefore clears an earlier valid timeout instead of
            // leaving it in place.
            this.networkTimeoutSeconds = seconds.takeIf { it in 1L..2147483L }
            return this
        }

        /**
         * 构建并返回最终的全局配置对象。
         * Builds and returns the final global configuration object.
         *
         * @return TmkTransGlobalConfig 实例。
         */
        fun build(): TmkTransGlobalConfig {
            // Inside apply, unqualified names refer to the new config's properties, so the
            // this@Builder label is what reads the Builder's same-named fields; without it each
            // line would assign a property to itself. Each call returns a new, independent
            // instance, although the diagnosisConfig reference is shared with the Builder.
            return TmkTransGlobalConfig().apply {
                appId = this@Builder.appId
                appSecret = this@Builder.appSecret
                tenantId = this@Builder.tenantId
                externalUserId = this@Builder.externalUserId
                installId = this@Builder.installId
                diagnosisConfig = this@Builder.diagnosisConfig
                diagnosisConsoleEnabled = this@Builder.diagnosisConsoleEnabled
                diagnosisEncryptionEnabled = this@Builder.diagnosisEncryptionEnabled
                diagnosisPublicKey = this@Builder.diagnosisPublicKey
                networkEnvironment = this@Builder.networkEnvironment
                networkBaseURL = this@Builder.networkBaseURL
                offlineModelBaseURL = this@Builder.offlineModelBaseURL
                networkTimeoutSeconds = this@Builder.networkTimeoutSeconds
            }
        }
    }
}
