/*
 * Stand-in for the maker's native offline engine (co.rendania.offline.TmkOfflineSdk), whose library and
 * model weights can't be had here. Only the members the project calls. It holds no verification key, so
 * it can verify no licence: every licence apply returns a failure status and hasValidLicense is false.
 * A recognition session opens only on an existing ASR model directory (what the native engine loads),
 * takes 16-bit PCM and recognises nothing: its AsrListener is never called.
 * Apply statuses returned: 1 empty content, 2 content that is no JSON object, 3 signature not verifiable
 * (no key); 0 (success) is never returned.
 */
package co.rendania.offline

import android.content.Context
import co.rendania.offlinesdk.AsrConfig
import com.google.gson.JsonParser
import java.io.File

object TmkOfflineSdk {
    @Volatile
    private var appContext: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /** Reads the licence file and judges its content like [applyLicenseRawJson]. */
    @JvmStatic
    fun applyLicense(licenseFilePath: String, clientSecret: String): Int {
        val file = File(licenseFilePath)
        return applyLicenseRawJson(if (file.isFile) file.readText() else "", clientSecret)
    }

    @JvmStatic
    fun applyLicenseRawJson(rawJson: String, clientSecret: String): Int {
        if (rawJson.isBlank()) return 1
        val parsed = runCatching { JsonParser.parseString(rawJson).isJsonObject }.getOrDefault(false)
        if (!parsed) return 2
        // No maker key here: a signature can never be verified.
        return 3
    }

    @JvmStatic
    fun hasValidLicense(): Boolean = false

    /** No licence state is ever held, so there is nothing to clear. */
    @JvmStatic
    fun clearAuthState() {
    }

    interface AsrListener {
        fun onResult(state: Int, json: String?)
        fun onLog(msg: String)
    }

    /** Opens a recognition session on the model in config.asrModelDir; null when there is no model to load. */
    @JvmStatic
    fun createAsrSession(config: AsrConfig, listener: AsrListener): AsrSession? =
        if (File(config.asrModelDir).isDirectory) AsrSession() else null

    /** A recognition session: no model can run here, so it produces no result. */
    class AsrSession internal constructor() {
        @Volatile
        private var closed = false

        /** Takes 16-bit PCM; false once closed or for a buffer of no whole samples. */
        fun feedAudio(pcm: ByteArray): Boolean = !closed && pcm.isNotEmpty() && pcm.size % 2 == 0

        fun close() {
            closed = true
        }
    }
}
