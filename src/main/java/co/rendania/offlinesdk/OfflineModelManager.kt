/*
 * Locates, checks and downloads offline ASR, MT and TTS model packages kept under one root
 * directory that OfflineModelDownloader supplies. The directory helpers and the readiness helpers
 * build the same relative ids, such as "asr/en" or "mt/en2zh". Language-pair checks and downloads
 * ask ModelPackageFactory for a package list built from that root and from the base URL that
 * TmkTranslationSDK resolves. A download is logged, then stopped with onError if TmkTranslationSDK
 * reports a precondition error, and otherwise handed to OfflineModelDownloader.downloadAll.
 */
package co.rendania.offlinesdk

import android.content.Context
import app.crypto2.StringFogHolder
import app.offlinemodel.ModelDescriptor
import app.offlinemodel.ModelPackageFactory
import app.offlinemodel.OfflineModelDownloader
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.enums.Scenario
import java.io.File

/**
 * Offline-model lifecycle manager.
 *
 * Handles both model checks and downloads.
 */
public object OfflineModelManager {

    /**
     * Tag for SdkDiagnosisManager log lines, made once at object initialisation by
     * StringFogHolder.impl.decrypt from the two byte arrays.
     */
    private val logTag = StringFogHolder.impl.decrypt(
        byteArrayOf(24, 55, -86, -76, -72, 87, 57, 30, 56, 53, -87, -76, -100, 88, 50, 50, 48, 52, -66),
        byteArrayOf(87, 81, -52, -40, -47, 57, 92, 83),
    )

    /**
     * JvmField exposes this to Java as a plain static field; its value is decrypted the same way
     * as logTag.
     */
    @JvmField
    public val MODEL_ROOT_DIR: String = StringFogHolder.impl.decrypt(
        byteArrayOf(-89, 84, 74, -46, -18, -63, -40, 81, -67, 92, 108, -14, -20, -62, -40),
        byteArrayOf(-45, 57, 33, -99, -120, -89, -76, 56),
    )

    /**
     * This object calls onError itself only when the precondition check fails; in every other case
     * the callback goes straight to OfflineModelDownloader.downloadAll.
     */
    public interface DownloadCallback {
        public fun onProgress(fileName: String, downloaded: Long, total: Long)
        public fun onFileProgress(current: Int, total: Int, fileName: String)
        public fun onComplete()
        public fun onError(message: String)
    }

    /**
     * Check the SDK's download precondition before starting download.
     * @return true if allowed; false if error (callback invoked).
     */
    private fun checkDownloadAllowed(callback: DownloadCallback): Boolean {
        // A non-null result means downloading is not allowed now, and null means it may go ahead.
        val error = TmkTranslationSDK.offlineModelDownloadPreconditionError()
        if (error != null) {
            // The message takes the form "[code] text", and a decrypted fallback text follows the
            // code when the error has no message.
            val msg = "[${error.errorCode}] ${error.message ?: StringFogHolder.impl.decrypt(
                byteArrayOf(
                    55, -105, 57, -115, 80, 35, 74, 14, 21, -98, 59, -124, 85, 109, 75, 65, 15, -97, 51, -114, 88,
                    41, 15, 94, 10, -108, 60, -114, 87, 41, 70, 90, 17, -98, 49, -63, 95, 44, 70, 66, 29, -107,
                ),
                byteArrayOf(120, -15, 95, -31, 57, 77, 47, 46),
            )}"
            SdkDiagnosisManager.logSdk(logTag, "download blocked: $msg", level = 'E')
            // The caller learns of the block only through this callback, because nothing is
            // thrown.
            callback.onError(msg)
            return false
        }
        return true
    }

    /** Return model root directory. */
    fun getModelRootDir(context: Context): File {
        // Passes null as the second argument, and every directory helper below resolves its path
        // against this root.
        return OfflineModelDownloader.getModelDirectory(context, null)
    }

    /** Return per-language ASR model directory. */
    public fun getAsrModelDir(context: Context, langCode: String): File =
        File(getModelRootDir(context), "asr/$langCode")

    /** Return per-language MT model directory. */
    public fun getMtModelDir(context: Context, srcLang: String, dstLang: String): File =
        File(getModelRootDir(context), "mt/${srcLang}2${dstLang}")

    /** Return per-language TTS model directory. */
    public fun getTtsModelDir(context: Context, langCode: String): File =
        File(getModelRootDir(context), "tts/$langCode")

    /** Return TTS data directory. */
    public fun getTtsDataDir(context: Context): File =
        File(
            getModelRootDir(context),
            StringFogHolder.impl.decrypt(
                byteArrayOf(4, -69, 96, 76, 66, -122, -33, 118, 4, -69, 96, 78, 82, -118, -64, 58),
                byteArrayOf(112, -49, 19, 99, 54, -21, -76, 91),
            ),
        )

    /** Return true when ASR model directory is ready. */
    public fun isAsrModelReady(context: Context, langCode: String): Boolean {
        // This is the same relative id that getAsrModelDir uses as its subpath.
        val descriptorId = "asr/$langCode"
        return OfflineModelDownloader.isPackageReady(context, descriptorId, null)
    }

    /** Return true when MT model directory is ready. */
    public fun isMtModelReady(context: Context, srcLang: String, dstLang: String): Boolean {
        // Source and target are joined by "2", so "en" and "zh" give "mt/en2zh", the same as
        // getMtModelDir.
        val descriptorId = "mt/${srcLang}2${dstLang}"
        return OfflineModelDownloader.isPackageReady(context, descriptorId, null)
    }

    /** Return true when TTS model directory is ready. */
    public fun isTtsModelReady(context: Context, langCode: String): Boolean {
        val descriptorId = "tts/$langCode"
        return OfflineModelDownloader.isPackageReady(context, descriptorId, null)
    }

    /** Return true when TTS data is ready. */
    public fun isTtsDataReady(context: Context): Boolean {
        // The TTS data id is decrypted like logTag, and its readiness is judged by isPackageReady
        // like the other ids.
        val descriptorId = StringFogHolder.impl.decrypt(
            byteArrayOf(-31, -33, 90, -123, 49, 28, 86, 17, -31, -33, 90, -121, 33, 16, 73, 93),
            byteArrayOf(-107, -85, 41, -86, 69, 113, 61, 60),
        )
        return OfflineModelDownloader.isPackageReady(context, descriptorId, null)
    }

    /** Return true when all required models for a language pair are ready. */
    public fun isLanguagePairReady(
        context: Context,
        srcLang: String,
        dstLang: String,
        needMt: Boolean = true,
        needTts: Boolean = true,
    ): Boolean = isLanguagePairReady(context, srcLang, dstLang, Scenario.LISTEN, needMt, needTts)

    /**
     * The shorter overload forwards here with Scenario.LISTEN.
     */
    public fun isLanguagePairReady(
        context: Context,
        srcLang: String,
        dstLang: String,
        scenario: Scenario,
        needMt: Boolean = true,
        needTts: Boolean = true,
    ): Boolean {
        val baseUrl = TmkTranslationSDK.resolvedOfflineModelBaseURL()
        val modelRootDir = OfflineModelDownloader.getModelDirectory(context, null)
        // The list depends on the scenario and on needMt and needTts, so turning a flag off leaves
        // those packages out of the check.
        val packages = ModelPackageFactory.buildScenarioPackages(
            baseDir = modelRootDir,
            srcCode = srcLang,
            dstCode = dstLang,
            scenario = scenario,
            bidirectional = needMt,
            safeMode = needTts,
            modelBaseUrlKey = baseUrl,
        )
        // An empty list counts as ready; otherwise every package must pass
        // ModelDescriptor.isPackageValid, and the first invalid one makes the result false.
        if (packages.isEmpty()) return true
        return packages.all { pkg -> ModelDescriptor.isPackageValid(pkg) }
    }

    /**
     * Download full model set for a language pair.
     */
    public fun downloadLanguagePair(
        context: Context,
        srcLang: String,
        dstLang: String,
        needMt: Boolean = true,
        needTts: Boolean = true,
        callback: DownloadCallback,
    ) {
        // Initialises diagnosis with the context before logging the request.
        SdkDiagnosisManager.init(context)
        SdkDiagnosisManager.logSdk(
            logTag,
            "downloadLanguagePair: src=$srcLang dst=$dstLang needMt=$needMt needTts=$needTts",
        )
        // Returns before any package list is built, and the callback has already received onError.
        if (!checkDownloadAllowed(callback)) return

        val baseUrl = TmkTranslationSDK.resolvedOfflineModelBaseURL()
        val modelRootDir = OfflineModelDownloader.getModelDirectory(context, null)
        // Unlike the readiness check, this list comes from buildPackages, which takes no scenario.
        val packages = ModelPackageFactory.buildPackages(
            baseDir = modelRootDir,
            srcCode = srcLang,
            dstCode = dstLang,
            bidirectional = needMt,
            safeMode = needTts,
            modelBaseUrlKey = baseUrl,
        )
        // Uses the same root and base URL as the readiness check, and progress and the outcome
        // reach the caller through callback.
        OfflineModelDownloader.downloadAll(
            rootDir = modelRootDir,
            packages = packages,
            baseUrl = baseUrl,
            callback = callback,
        )
    }


}
