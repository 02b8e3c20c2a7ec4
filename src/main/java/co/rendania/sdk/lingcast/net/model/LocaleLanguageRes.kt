package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * Locale catalog item.
 *
 * @property code Locale code.
 * @property displayName Locale name.
 * @property locales Locale items of this language.
 */
data class LocaleLanguageRes(
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("language_code") val code: String = "",
    @SerializedName("locales") val locales: List<LocaleItemRes>? = null
)
