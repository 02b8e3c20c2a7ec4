/*
 * Holds one speaker route (channel, connection credentials, subscribe uid, primary flag), plus
 * nested snapshot types that carry the same data as strings with a locale, and a check on whether
 * a route list mixes primary and secondary entries.
 */
package app.result

import app.crypto2.StringFogHolder

/**
 * 说话人转译订阅路由。
 *
 * 每路连接自带一组连接凭证与可订阅 uid，并以 [isPrimary] 区分主/副连接。
 */
data class SpeakerRoute(
    val channel: String,
    val connectUid: Int,
    val connectToken: String,
    val subscribeUid: Int,
    val isPrimary: Boolean,
) {

    companion object {
        /**
         * Exposed to Java as a static field; its value comes from decrypt on the two byte arrays,
         * computed once when the companion object is initialized.
         */
        @JvmField
        val KEY_PRIMARY = StringFogHolder.Decryptor.decrypt(byteArrayOf(86, -15, -121, -37), byteArrayOf(58, -108, -31, -81, -1, -121, 84, -95))
        @JvmField
        val KEY_SECONDARY = StringFogHolder.Decryptor.decrypt(byteArrayOf(-12, -105, 47, 119, -82), byteArrayOf(-122, -2, 72, 31, -38, 105, 0, 75))
        
        /**
         * 判断当前路由列表是否同时包含主连接和副连接。
         * 
         * @param routes 路由列表
         * @return 若列表中包含至少一个主路由和一个副路由，则返回 true；否则返回 false
         */
        fun hasBothPrimaryAndSecondary(routes: ArrayList<SpeakerRoute>): Boolean {
            val hasPrimary = routes.any { it.isPrimary }
            val hasSecondary = routes.any { !it.isPrimary }
            // An empty list gives false; [primary, primary] also gives false because no route is
            // secondary, while [primary, secondary] gives true.
            return routes.size >= 2 && hasPrimary && hasSecondary
        }
    }

    /**
     * 说话人音频订阅快照。
     */
    data class SpeakerSnapshot(
        val channel: String,
        val locale: String,
        val connectUid: String,
        val connectToken: String,
        val subscribeUid: String,
    )

    /**
     * 转译消息订阅快照。
     */
    data class TranslationSnapshot(
        val locale: String,
        val subscribeUid: String,
    )
}
