package app.translation.channel

/** 离线气泡语言信息的快照。 */
data class OfflineBubbleLangSnapshot(
    val channel: String,
    val sessionId: Int,
    val srcCode: String,
    val dstCode: String,
)
