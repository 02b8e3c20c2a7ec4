/*
 * Builds lists of TmkOfflineModelPackage values for offline ASR, MT and TTS models. Each value holds
 * a name, a download URL under modelBaseUrlKey, a parent folder and an extraction folder.
 * buildScenarioPackages either builds the meetings layout itself or hands off to buildPackages,
 * and both call the per-kind builders. The builders keep no state: each one only derives folders
 * under baseDir from crypto.decrypt results and returns a new value. Each list is cut to the first
 * package per name, and the shared TTS data package, when included, always comes first.
 */
package app.offlinemodel

import app.crypto2.crypto
import co.rendania.offlinesdk.ModelPaths
import co.rendania.translation.enums.Scenario
import java.io.File

/**
 * Factory for building [TmkOfflineModelPackage] instances from language codes.
 */
object ModelPackageFactory {

    init {
        // Decrypted value is not used.
        crypto.decrypt(
            byteArrayOf(
                -95, 89, -15, -117, -56, -81, -119, 115, -69, 72, -10, -108, -50, -25, -59, 57,
                -70, 3, -15, -110, -42, -16, -51, 57, -67, 89, -23, -98, -107, -10, -55, 115,
                -90, 75, -29, -105, -46, -5, -61, 113, -92, 66, -31, -98, -41, -26, -119, 42,
                -6, 3, -76
            ),
            byteArrayOf(-55, 45, -123, -5, -69, -107, -90, 92)
        )
    }

    /**
     * Build the list of model packages needed for the given language pair.
     *
     * The source ASR model is always included. The source→destination MT model is added when
     * [bidirectional] is set; the shared TTS data package and the destination TTS model are
     * added when [safeMode] is set. Packages with the same name are kept only once.
     */
    @JvmStatic
    fun buildPackages(
        baseDir: File,
        srcCode: String,
        dstCode: String,
        bidirectional: Boolean,
        safeMode: Boolean,
        modelBaseUrlKey: String
    ): ArrayList<TmkOfflineModelPackage> {
        // Both codes go through ModelPaths.langToCode before use, so names, URLs and folders all
        // carry the converted form.
        val src = ModelPaths.langToCode(srcCode)
        val dst = ModelPaths.langToCode(dstCode)
        val packages = mutableListOf<TmkOfflineModelPackage>()

        // The TTS data package is added before everything else, so it leads the returned list.
        if (safeMode) {
            packages += buildTtsDataPackage(baseDir, modelBaseUrlKey)
        }
        packages += buildAsrPackage(baseDir, src, modelBaseUrlKey)

        // Translation model
        if (bidirectional) {
            // Only the src→dst direction is added here; the reverse direction is added only by the
            // meetings branch of buildScenarioPackages.
            packages += buildMtPackage(baseDir, src, dst, modelBaseUrlKey)
        }

        // In safe mode also install destination TTS
        if (safeMode) {
            packages += buildTtsPackage(baseDir, dst, modelBaseUrlKey)
        }

        // Dedupe by name to avoid accidental duplicates when configs collapse to same code
        return packages.distinctBy { it.name }.toCollection(ArrayList())
    }

    /**
     * For SCENARIO_MEETINGS both languages get ASR, and the flags add both MT directions and both
     * TTS models; any other scenario goes to buildPackages with the converted codes.
     */
    @JvmStatic
    fun buildScenarioPackages(
        baseDir: File,
        srcCode: String,
        dstCode: String,
        scenario: Scenario,
        bidirectional: Boolean,
        safeMode: Boolean,
        modelBaseUrlKey: String
    ): ArrayList<TmkOfflineModelPackage> {
        val src = ModelPaths.langToCode(srcCode)
        val dst = ModelPaths.langToCode(dstCode)
        return when (scenario) {
            Scenario.SCENARIO_MEETINGS -> {
                // Install ASR for both sides.
                val packages = mutableListOf<TmkOfflineModelPackage>()
                if (safeMode) {
                    packages += buildTtsDataPackage(baseDir, modelBaseUrlKey)
                }
                packages += buildAsrPackage(baseDir, src, modelBaseUrlKey)
                packages += buildAsrPackage(baseDir, dst, modelBaseUrlKey)
                // Translation models in both directions
                if (bidirectional) {
                    packages += buildMtPackage(baseDir, src, dst, modelBaseUrlKey)
                    // With src en and dst zh this adds mt/en2zh and mt/zh2en; if both codes
                    // convert to the same value, both names become the same and only one is kept.
                    packages += buildMtPackage(baseDir, dst, src, modelBaseUrlKey)
                }
                // In safe mode also install TTS for both sides
                if (safeMode) {
                    packages += buildTtsPackage(baseDir, src, modelBaseUrlKey)
                    packages += buildTtsPackage(baseDir, dst, modelBaseUrlKey)
                }
                // distinctBy keeps the first package for each name and keeps the order in which
                // they were added, so equal src and dst codes leave one ASR entry and one TTS
                // entry.
                packages.distinctBy { it.name }.toCollection(ArrayList())
            }
            else -> buildPackages(baseDir, src, dst, bidirectional, safeMode, modelBaseUrlKey)
        }
    }

    /* ============================================================
     *  Package builders
     * ============================================================ */

    @JvmStatic
    fun buildAsrPackage(baseDir: File, lang: String, modelBaseUrlKey: String): TmkOfflineModelPackage {
        // The parent folder name comes from crypto.decrypt; the model itself goes in a subfolder
        // named after the language code.
        val parentDir = File(
            baseDir,
            crypto.decrypt(byteArrayOf(117, 42, 78), byteArrayOf(20, 89, 60, -8, 85, 33, 82, 111))
        )
        // With lang en and base key K this gives name asr/en, URL K/asr/en.zip and target
        // <parentDir>/en; the code is also passed as folderName and the base key as baseURL.
        return TmkOfflineModelPackage(
            name = "asr/$lang",
            url = "$modelBaseUrlKey/asr/${lang}.zip",
            extractParentDir = parentDir,
            finalDir = File(parentDir, lang),
            folderName = lang,
            baseURL = modelBaseUrlKey
        )
    }

    /**
     * The direction label joins source and destination with a 2, so en and de give en2de, which is
     * used in the name, the URL path, the target folder and folderName.
     */
    @JvmStatic
    fun buildMtPackage(
        baseDir: File,
        srcLang: String,
        dstLang: String,
        modelBaseUrlKey: String
    ): TmkOfflineModelPackage {
        val direction = "${srcLang}2${dstLang}"
        val parentDir = File(
            baseDir,
            crypto.decrypt(byteArrayOf(56, 42), byteArrayOf(85, 94, -105, 49, -48, 13, -57, 23))
        )
        return TmkOfflineModelPackage(
            name = "mt/$direction",
            url = "$modelBaseUrlKey/mt/$direction.zip",
            extractParentDir = parentDir,
            finalDir = File(parentDir, direction),
            folderName = direction,
            baseURL = modelBaseUrlKey
        )
    }

    @JvmStatic
    fun buildTtsPackage(baseDir: File, lang: String, modelBaseUrlKey: String): TmkOfflineModelPackage {
        // Same layout as buildAsrPackage, with its own decrypted parent folder and the tts URL
        // path.
        val parentDir = File(
            baseDir,
            crypto.decrypt(byteArrayOf(124, -37, 72), byteArrayOf(8, -81, 59, 117, 101, 95, 107, -90))
        )
        return TmkOfflineModelPackage(
            name = "tts/$lang",
            url = "$modelBaseUrlKey/tts/${lang}.zip",
            extractParentDir = parentDir,
            finalDir = File(parentDir, lang),
            folderName = lang,
            baseURL = modelBaseUrlKey
        )
    }

    /**
     * Unlike the per-language builders, this one takes its name, target folder and folderName from
     * decrypted constants, so its name never depends on the languages and it survives dedupe at
     * most once.
     */
    @JvmStatic
    fun buildTtsDataPackage(baseDir: File, modelBaseUrlKey: String): TmkOfflineModelPackage {
        val zipDir = File(
            baseDir,
            crypto.decrypt(byteArrayOf(36, 19, 89), byteArrayOf(80, 103, 42, 19, 16, 97, 33, 87))
        )
        // The extraction target is a fixed subfolder inside zipDir, not a folder for each
        // language.
        val extractedTarget = File(
            zipDir,
            crypto.decrypt(
                byteArrayOf(64, 8, 71, -117, 96, 36, -108, 7, 80, 4, 88, -57),
                byteArrayOf(52, 101, 44, -90, 20, 80, -25, 42)
            )
        )

        // The URL points to one fixed archive under the tts path of modelBaseUrlKey.
        return TmkOfflineModelPackage(
            name = crypto.decrypt(
                byteArrayOf(7, -76, -58, -63, 113, 82, 11, -40, 7, -76, -58, -61, 97, 94, 20, -108),
                byteArrayOf(115, -64, -75, -18, 5, 63, 96, -11)
            ),
            url = "$modelBaseUrlKey/tts/tmk-tts-data.zip",
            extractParentDir = zipDir,
            finalDir = extractedTarget,
            folderName = crypto.decrypt(
                byteArrayOf(44, 81, -8, 33, 117, 16, -54, -35, 60, 93, -25, 109),
                byteArrayOf(88, 60, -109, 12, 1, 100, -71, -16)
            ),
            baseURL = modelBaseUrlKey
        )
    }
}
