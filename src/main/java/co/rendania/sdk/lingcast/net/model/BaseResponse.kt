/*
 * Generic reply envelope holding a numeric code, a message and a payload of covariant type T.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class BaseResponse<out T> constructor(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: T
)
