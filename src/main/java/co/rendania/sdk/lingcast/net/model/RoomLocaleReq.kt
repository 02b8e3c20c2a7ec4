/*
 * Models the request body that sets a room's source and target locales, serialized by Gson under
 * snake_case keys, with a factory that cleans both lists before they are sent.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * Room source/target language update configuration request.
 *
 * @property locale Locale, always `null` when built by [create].
 * @property source_locales Source locale list.
 * @property target_locale Target locale list.
 */
data class RoomLocaleReq(
    @SerializedName("locale") val locale: String? = null,
    @SerializedName("source_locales") val source_locales: List<String> = emptyList(),
    @SerializedName("target_locale") val target_locale: List<String> = emptyList()
) {
    companion object {
        /** Trims the locales, drops empty ones and removes duplicates, keeping the first order. */
        fun create(sourceLocales: List<String>, targetLocales: List<String>): RoomLocaleReq {
            // Trimming runs before the empty filter, so blank entries drop out; for example, [" en
            // ", "", "en", "fr"] becomes ["en", "fr"], and locale keeps its null default.
            return RoomLocaleReq(
                source_locales = sourceLocales.map { it.trim() }.filter { it.isNotEmpty() }.toSet().toList(),
                target_locale = targetLocales.map { it.trim() }.filter { it.isNotEmpty() }.toSet().toList()
            )
        }
    }
}
