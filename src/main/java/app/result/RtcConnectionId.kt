/*
 * Identifies a connection by channel id and numeric uid, and compares by value.
 */
package app.result

data class RtcConnectionId(
        val channelId: String,
        val uid: Int,
    )
