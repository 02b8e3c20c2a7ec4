/*
 * Maps a locale entry's display_name and locale_code keys onto shorter property names, both
 * defaulting empty.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class LocaleItemRes(
    @SerializedName("display_name")
    val displayName: String = "",
    @SerializedName("locale_code")
    val code: String = ""
)
