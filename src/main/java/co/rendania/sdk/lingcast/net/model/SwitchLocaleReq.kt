/*
 * Gson request body naming a source locale and the list of target locales to switch to.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class SwitchLocaleReq(
    @SerializedName("locale") val locale: String = "",
    @SerializedName("target_locale") val target_locale: List<String> = emptyList()
)
