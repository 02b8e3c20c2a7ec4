/*
 * Checks how the translation config resolves endpoints and timeouts. Base URLs lose surrounding
 * spaces and trailing slashes, and a blank one counts as unset. Only the PRIVATE environment uses
 * a custom URL; the other environments resolve to presets. The builder keeps a network timeout
 * only within 1..2147483 seconds, and TimeoutConfig turns it into milliseconds or falls back to
 * its default.
 */
package co.rendania.translation.config

import app.catalog.TimeoutConfig
import co.rendania.translation.config.TmkTranslationNetworkEnvironment.MIRROR
import co.rendania.translation.config.TmkTranslationNetworkEnvironment.PRE
import co.rendania.translation.config.TmkTranslationNetworkEnvironment.PRIVATE
import co.rendania.translation.config.TmkTranslationNetworkEnvironment.TEST
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EndpointAndTimeoutConfigTest {
    @Test
    fun baseUrlsAreTrimmedWithoutTrailingSlashAndBlankIsUnset() {
        assertEquals("https://h.example/api", TmkNetworkEndpointConfig.normalizeBaseURL("  https://h.example/api// "))
        // Trimming " / " leaves a lone slash, and removing that leaves nothing, so the URL is
        // unset.
        assertNull(TmkNetworkEndpointConfig.normalizeBaseURL(" / "))
        assertNull(TmkOfflineModelEndpointConfig.normalizeBaseURL(null))
        // The resolving call gives an empty string, not null, when no URL is set.
        assertEquals("", TmkOfflineModelEndpointConfig.resolveBaseURL(null))
    }

    @Test
    fun onlyPrivateUsesTheCustomUrlAndPresetsFollowTheEnvironment() {
        val custom = "http://127.0.0.1:8"
        assertEquals(custom, TmkNetworkEndpointConfig(PRIVATE, custom).resolvedBaseURL)
        assertEquals("", TmkNetworkEndpointConfig(PRIVATE, null).resolvedBaseURL)
        assertEquals(TmkNetworkEndpointConfig(TEST, null).resolvedBaseURL, TmkNetworkEndpointConfig(TEST, custom).resolvedBaseURL)
        // MIRROR with a custom URL resolves like PRE without one, so those two share a preset
        // while TEST has its own.
        assertEquals(TmkNetworkEndpointConfig(PRE, null).resolvedBaseURL, TmkNetworkEndpointConfig(MIRROR, custom).resolvedBaseURL)
        assertNotEquals(TmkNetworkEndpointConfig(TEST, null).resolvedBaseURL, TmkNetworkEndpointConfig(PRE, null).resolvedBaseURL)
        // The environment is changed on the built config. The URL resolves to custom without the
        // "/" it was given.
        val config = TmkTransGlobalConfig.Builder().setNetworkBaseURL("$custom/").build()
        config.networkEnvironment = PRIVATE
        assertEquals(custom, config.resolvedNetworkBaseURL)
    }

    @Test
    fun networkTimeoutKeepsOnlyTheInclusiveRangeAndNullRestoresTheDefault() {
        // Each value goes to one builder in turn, so the last call decides. In timeout(30,
        // 2147484) the out-of-range value leaves null, not the earlier 30.
        fun timeout(vararg seconds: Long) = seconds.fold(TmkTransGlobalConfig.Builder()) { b, s -> b.setNetworkTimeout(s) }
            .build().networkTimeoutSeconds
        assertEquals(1L, timeout(1))
        // 2147483 s is 2147483000 ms, just under Int.MAX_VALUE (2147483647); 2147484 s would
        // exceed it.
        assertEquals(2147483L, timeout(2147483))
        assertNull(timeout(0))
        assertNull(timeout(30, 2147484))
        TimeoutConfig.applyNetworkTimeoutSeconds(2147483)
        assertEquals(2_147_483_000L, TimeoutConfig.timeoutMillis)
        // TimeoutConfig holds global state, and applying null puts DEFAULT_TIMEOUT_MS back.
        TimeoutConfig.applyNetworkTimeoutSeconds(null)
        assertEquals(TimeoutConfig.DEFAULT_TIMEOUT_MS, TimeoutConfig.timeoutMillis)
    }
}
