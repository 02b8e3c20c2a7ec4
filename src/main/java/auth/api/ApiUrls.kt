/*
 * Joins the configured engine base URL and an endpoint path into one URL, adding a separator only
 * when needed.
 */
package auth.api

import app.config.ServerConfig
import app.crypto2.StringFogHolder

internal object ApiUrls {
    // Prefixes the path with the configured engine base URL.
    fun buildUrl(path: String): String {
        val base = ServerConfig.engineBaseUrl
        // When the base already ends with the decoded suffix, the path is appended directly;
        // otherwise a slash is put between the two.
        return if (
            base.endsWith(
                StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(26),
                    byteArrayOf(53, -43, 126, 47, 46, -90, 78, 102),
                )
            )
        ) "$base$path" else "$base/$path"
    }
}
