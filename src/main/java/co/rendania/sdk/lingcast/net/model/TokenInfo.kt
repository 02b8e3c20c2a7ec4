/*
 * Gson model of an issued token and its expiry, both kept as strings.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class TokenInfo(
    @SerializedName("expires_in") val expires_in: String,
    @SerializedName("token") val token: String
)
