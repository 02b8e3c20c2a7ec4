/*
 * Turns a source/target language pair into offline model settings. Both tags are first normalized
 * by TextNormalizer, then OfflineModelManager resolves the ASR, MT and TTS directories or reports
 * whether each one is ready. buildSdkConfig and isModelReady normalize in the same way, so a
 * readiness check and the config it guards refer to the same directories.
 */
package co.rendania.offlinesdk

import android.content.Context
import util2.TextNormalizer

/**
 * 模型路径配置助手
 *
 * 简化 SdkConfig 的创建，自动从 OfflineModelManager 获取路径。
 *
 * ## 使用示例
 * ```kotlin
 * // 自动构建配置
 * val config = ModelPaths.buildSdkConfig(
 *     context = context,
 *     sourceLang = "zh-CN",
 *     targetLang = "en-US"
 * )
 *
 * // 检查模型是否就绪
 * if (ModelPaths.isModelReady(context, "zh-CN", "en-US")) {
 *     // 模型就绪，可以初始化 SDK
 * }
 * ```
 *
 * @see OfflineModelManager
 */
object ModelPaths {

    /**
     * 构建 SDK 配置
     *
     * @param context Android Context
     * @param sourceLang 源语言标签
     * @param targetLang 目标语言标签
     * @param enableMt 是否启用 MT 翻译
     * @param enableTts 是否启用 TTS 合成
     * @return SdkConfig 配置对象
     */
    fun buildSdkConfig(
        context: Context,
        sourceLang: String,
        targetLang: String,
        enableMt: Boolean = true,
        enableTts: Boolean = true
    ): SdkConfig {
        // The normalized codes, not the raw tags, are stored in SdkConfig and used for every
        // directory lookup.
        val srcCode = TextNormalizer.normalize(sourceLang)
        val tgtCode = TextNormalizer.normalize(targetLang)

        return SdkConfig(
            asrModelDir = OfflineModelManager.getAsrModelDir(context, srcCode).absolutePath,
            mtModelDir = if (enableMt) {
                // The MT model is looked up by the language pair, while ASR uses only the source
                // code and TTS only the target code.
                OfflineModelManager.getMtModelDir(context, srcCode, tgtCode).absolutePath
            } else null,
            ttsModelDir = if (enableTts) {
                OfflineModelManager.getTtsModelDir(context, tgtCode).absolutePath
            } else null,
            ttsDataDir = if (enableTts) {
                // The TTS data directory takes no language, so the same directory is returned for
                // every target.
                OfflineModelManager.getTtsDataDir(context).absolutePath
            } else null,
            sourceLang = srcCode,
            targetLang = tgtCode,
            enableMt = enableMt,
            enableTts = enableTts
        )
    }

    /**
     * 检查指定语言对的所有模型是否就绪
     *
     * @param context Android Context
     * @param sourceLang 源语言标签
     * @param targetLang 目标语言标签
     * @param needMt 是否需要 MT 模型
     * @param needTts 是否需要 TTS 模型
     * @return 所有必需模型是否就绪
     */
    fun isModelReady(
        context: Context,
        sourceLang: String,
        targetLang: String,
        needMt: Boolean = true,
        needTts: Boolean = true
    ): Boolean {
        // Checks run ASR first, then MT, then the TTS model, then TTS data, and return false at
        // the first one that is not ready.
        val srcCode = TextNormalizer.normalize(sourceLang)
        val tgtCode = TextNormalizer.normalize(targetLang)

        // ASR 模型必需
        if (!OfflineModelManager.isAsrModelReady(context, srcCode)) {
            return false
        }

        // MT 模型（如需要）
        if (needMt && !OfflineModelManager.isMtModelReady(context, srcCode, tgtCode)) {
            return false
        }

        // TTS 模型和 data（如需要）
        if (needTts) {
            if (!OfflineModelManager.isTtsModelReady(context, tgtCode)) {
                return false
            }
            if (!OfflineModelManager.isTtsDataReady(context)) {
                return false
            }
        }

        // Reached only when every required model passed. With needMt and needTts both false, only
        // the ASR model is checked.
        return true
    }

    /**
     * 便捷方法：语言标签归一化
     */
    fun langToCode(lang: String): String = TextNormalizer.normalize(lang)
}
