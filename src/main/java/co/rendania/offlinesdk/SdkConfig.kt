package co.rendania.offlinesdk

/**
 * 初始化配置数据类
 *
 * ## 字段说明
 * - **asrModelDir**: ASR 模型目录（必填）
 * - **mtModelDir**: MT 模型目录（可选）
 * - **ttsModelDir**: TTS 模型目录（可选）
 * - **ttsDataDir**: TTS 数据目录（可选）
 * - **sourceLang**: 源语言代码
 * - **targetLang**: 目标语言代码
 * - **enableMt**: 是否启用机器翻译
 * - **enableTts**: 是否启用 TTS
 * - **ttsSpeakerId**: TTS 默认说话人 ID
 * - **ttsSpeed**: TTS 默认语速
 * - **translateMode**: 翻译模式
 */
data class SdkConfig(
    val asrModelDir: String,
    val mtModelDir: String? = null,
    val ttsModelDir: String? = null,
    val ttsDataDir: String? = null,
    val sourceLang: String,
    val targetLang: String,
    val enableMt: Boolean = true,
    val enableTts: Boolean = true,
    val ttsSpeakerId: Int = 0,           // TTS 说话人 ID
    val ttsSpeed: Float = 1.0f,          // TTS 语速
    val translateMode: String = ""       // 翻译模式
)
