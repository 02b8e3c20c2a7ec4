/*
 * Base URL of the offline model downloads. There is no built-in address: without one set through
 * TmkTransGlobalConfig.Builder.setOfflineModelBaseURL the resolved URL is empty, and downloads are
 * refused (TmkTranslationSDK.offlineModelDownloadPreconditionError).
 */
package co.rendania.translation.config

object TmkOfflineModelEndpointConfig {
    /** Trims the URL and drops trailing '/'; a null or blank URL gives null. */
    @JvmStatic
    fun normalizeBaseURL(url: String?): String? = TmkNetworkEndpointConfig.normalizeBaseURL(url)

    @JvmStatic
    fun resolveBaseURL(url: String?): String = normalizeBaseURL(url) ?: ""
}
