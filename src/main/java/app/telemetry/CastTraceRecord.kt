package app.telemetry

import java.util.concurrent.ScheduledFuture

/**
 * 单个 trace 的累积状态。
 *
 * 字段含义:
 *  - `traceId`     trace 标识
 *  - `startedAtMs` trace 创建时间
 *  - `vadEndedAtMs` 段落结束时间
 *  - `asrAtMs`     ASR 命中时间
 *  - `translateAtMs` 翻译命中时间
 *  - `ttsAtMs`     TTS 开始时间
 *  - `timeoutFuture` 超时定时器
 */
data class CastTraceRecord(
    val traceId: String,
    val startedAtMs: Long,
    var modeName: String,
    var transEngineName: String,
    var sourceLanguage: String,
    var targetLanguage: String,
    val channel: String,
    val vadEndedAtMs: Long = 0L,
    var asrAtMs: Long = 0L,
    var translateAtMs: Long = 0L,
    var ttsAtMs: Long = 0L,
    var timeoutFuture: ScheduledFuture<*>? = null
)
