/*
 * Payload of the online/offline locale catalog reply: its version and languages.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class LocaleListRes(
    @SerializedName("version") val version: String? = null,
    @SerializedName("languages") val languages: List<LocaleLanguageRes>? = null,
)
