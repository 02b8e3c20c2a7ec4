/*
 * The SDK's network timeout: HTTP client timeouts, dialog creation and room updates all wait this
 * long. TmkTranslationSDK.init sets it from TmkTransGlobalConfig.networkTimeoutSeconds before the
 * first HTTP client is built; without a setting the default applies.
 */
package app.catalog

object TimeoutConfig {
    const val DEFAULT_TIMEOUT_MS = 30_000L

    @Volatile
    var timeoutMillis: Long = DEFAULT_TIMEOUT_MS
        private set

    /** A null setting restores the default. */
    fun applyNetworkTimeoutSeconds(seconds: Long?) {
        timeoutMillis = seconds?.times(1000L) ?: DEFAULT_TIMEOUT_MS
    }
}
