package co.rendania.offlinesdk

/**
 * TTS 独立配置
 *
 * - **ttsModelDir**: TTS 模型目录
 * - **ttsDataDir**: TTS 数据目录（可选）
 * - **lang**: 语言代码
 * - **speakerId**: 说话人 ID
 * - **speed**: 语速
 */
data class TtsConfig(
    val ttsModelDir: String,
    val ttsDataDir: String? = null,
    val lang: String,
    val speakerId: Int = 0,
    val speed: Float = 1.0f
)
