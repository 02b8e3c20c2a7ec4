/*
 * Gson-mapped result that pairs a connect token and uid with TokenInfo details and a list of
 * Translation entries, all read-only.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class AddSpeakerRes constructor(
    @SerializedName("connect_token")
    val connect_token: String,
    @SerializedName("connect_uid")
    val connect_uid: String,
    @SerializedName("token_info")
    val token_info: TokenInfo,
    @SerializedName("translation_list")
    val translation_list: List<CreateDialogRes.TranslationItem>
)
