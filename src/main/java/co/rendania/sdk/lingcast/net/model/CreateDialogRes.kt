/*
 * Describes the Gson-mapped reply to creating a dialog session: connection credentials, room,
 * region, RTC app id, per-locale subtitle subscriptions and optional per-speaker channels. Every
 * parameter has a default, so Kotlin generates a no-arg constructor and keys missing from the JSON
 * keep these defaults instead of becoming null. The speakers list alone defaults to null, so
 * callers must handle both null and empty.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * 创建会话
 */
data class CreateDialogRes(

    //token 连接信息
    @SerializedName("connect_token")
    val connectToken: String = "",

    @SerializedName("connect_uid")
    val connectUid: String = "",

    //房间号
    @SerializedName("room_no")
    val roomNo: String = "",

    //连接信息区域
    @SerializedName("region")
    val region: String = "",

    //说话人标识
    @SerializedName("speaker_identity_no")
    val speakerIdentityNo: String = "",
    //token info
    @SerializedName("token_info")
    val tokenInfo: TokenInfo = TokenInfo(),

    //rtc app id
    @SerializedName("rtc_app_id")
    val rtcAppId: String = "",

    //翻译列表
    @SerializedName("translation_list")
    val translationList: List<TranslationItem> = emptyList(),

    // 服务端返回的 speakers 数组，可能为空
    @SerializedName("speakers")
    val speakers: List<SpeakerItem>? = null


) {

    /**
     * Pairs the session token with expires_in, which reads as 0 when the key is absent.
     */
    data class TokenInfo(
        @SerializedName("expires_in")
        val expiresIn: Int = 0,
        //token 信息
        @SerializedName("token")
        val token: String = "",
    )

    /**
     * Links one output locale to the uid used to subscribe to its subtitles.
     */
    data class TranslationItem(
        //语言Code
        @SerializedName("locale")
        val locale: String = "",
        //字幕订阅id 输出的订阅id
        @SerializedName("subscribe_uid")
        val subscribeUid: String = "",
    )

    /**
     * The alternate names let Gson accept camelCase or subscribe_id keys. If one object carries
     * several of them, Gson keeps the last one it reads.
     */
    data class SpeakerItem(
        // 频道名
        @SerializedName("channel")
        val channel: String = "",

        // 说话人语言（如 zh-cn / ja）
        @SerializedName("locale")
        val locale: String = "",

        // 该说话人声音输入的 uid
        @SerializedName(value = "connect_uid", alternate = ["connectUid", "connectUID"])
        val connectUid: String = "",

        // 该说话人声音输入的 token
        @SerializedName("connect_token")
        val connectToken: String = "",

        // 该说话人字幕订阅的 uid
        // 后端可能返回 subscribe_uid / subscribe_id，这里做兼容
        @SerializedName(value = "subscribe_uid", alternate = ["subscribe_id", "subscribeId", "subscribeID"])
        val subscribeUid: String = "",

        // 说话人标识
        @SerializedName("speaker_identity_no")
        val speakerIdentityNo: String = ""
    )
}
