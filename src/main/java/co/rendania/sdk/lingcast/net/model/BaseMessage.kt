/*
 * Generic event envelope with event and kind tags, a nullable trace_id and a payload typed by
 * covariant T.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class BaseMessage<out T> constructor(
    @SerializedName("event")
    val event: String,
    @SerializedName("kind")
    val kind: String,
    @SerializedName("trace_id")
    val trace_id: String?,
    @SerializedName("data")
    val data: T
)
