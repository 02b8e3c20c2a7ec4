package co.rendania.offlinesdk

/**
 * TTS 合成结果数据类
 *
 * 包含音频数据和采样率信息。
 *
 * @property audio 音频数据
 * @property sampleRate 音频采样率（Hz）
 */
data class TtsResult(
    val audio: ByteArray,
    val sampleRate: Int
)
