package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * 加入房间请求
 *
 * @param locale 语言
 * @param password 房间密码（默认为空字符串）
 */
data class JoinRoomReq(
    @SerializedName("locale")
    val locale: String,
    @SerializedName("password")
    val password: String = ""
)
