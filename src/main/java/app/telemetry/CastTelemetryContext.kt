package app.telemetry

import app.crypto2.StringFogHolder

/**
 * 当前会话的语种 / 模式 / 引擎 / 设备类型 等业务侧元数据。
 */
data class CastTelemetryContext(
    val sourceLanguage: String = "",
    val targetLanguage: String = "",
    val modeName: String        = StringFogHolder.Decryptor.decrypt(byteArrayOf(23, 94, 15, -103, 67, 69, -116), byteArrayOf(98, 48, 100, -9, 44, 50, -30, 49)),
    val transEngineName: String = StringFogHolder.Decryptor.decrypt(byteArrayOf(-57, 11, -1, -7, 22, 19, -62), byteArrayOf(-78, 101, -108, -105, 121, 100, -84, 102)),
    val deviceType: String      = StringFogHolder.Decryptor.decrypt(byteArrayOf(95, 14, 38, -99, 107, -85, 48), byteArrayOf(42, 96, 77, -13, 4, -36, 94, -77)),
    /** Organisation (tenant) the events are counted under; blank takes TraceManager's default. */
    val orgId: String = ""
)
