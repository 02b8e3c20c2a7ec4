/*
 * Holds the reply to a room join: connection credentials, a notification subscription id and
 * translations, with no parameter defaults.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class JoinRoomRes(
    @SerializedName("connect_token")
    val connect_token: String,
    @SerializedName("connect_uid")
    val connect_uid: String,
    @SerializedName("notification_subscribe_uid")
    val notification_subscribe_uid: String,
    @SerializedName("translation_list")
    val translation_list: List<CreateDialogRes.TranslationItem>,
)
