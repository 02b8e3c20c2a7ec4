/*
 * Builds the diagnosis settings for the Agora RTC and RTM engines from the current state of
 * SdkDiagnosisManager. create reads whether diagnosis is on, the diagnosis level and the
 * audio-capture flag. It fetches the RTC and RTM log files only when they will be used, then
 * passes everything to createConfig, which decides which log paths and debug engine parameters are
 * kept. Any exception during the reads is reported through onError and replaced by a disabled
 * configuration, so callers always get a value back.
 */
package app.diagnosis

import app.crypto2.StringFogHolder
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkDiagnosisLevel
import java.io.File

/**
 * Immutable snapshot: the log paths are null unless tracing is active, and
 * rtcDebugEngineParameters is empty unless the level is TRACE and audio capture is on.
 */
internal data class AgoraDiagnosisConfig(
    val enabled: Boolean,
    val rtcLogFilePath: String?,
    val rtmLogFilePath: String?,
    val logFileSizeInKb: Int,
    val rtcDebugEngineParameters: List<String>,
) {
    companion object {
        // Engine parameters used only at trace level with audio capture enabled
        private val debugEngineParameters = listOf(
            StringFogHolder.impl.decrypt(
                byteArrayOf(
                    72, -16, -122, -116, 79, 95, 109, 14, 81, -89, -109, -42, 73, 31, 104, 9,
                    95, -73, -42, -62, 88, 3, 124, 14, 78,
                ),
                byteArrayOf(51, -46, -12, -8, 44, 113, 9, 107),
            ),
            StringFogHolder.impl.decrypt(
                byteArrayOf(
                    107, -114, -121, 22, 115, 81, 24, -26,
                    116, -59, -117, 80, 112, 13, 24, -2,
                    117, -13, -128, 11, 123, 15, 91, -87,
                    107, -114, -120, 17, 117, 30, 13, -6,
                    127, -62, -58, 68, 52, 30, 21, -1,
                    50, -128, -58, 31, 117, 11, 16, -4,
                    126, -114, -34, 92, 101, 11, 24, -31,
                    100, -114, -56, 92, 123, 30, 1, -52,
                    99, -59, -98, 27, 73, 29, 0, -25,
                    117, -33, -58, 68, 52, 78, 75, -93,
                    32, -100, -44, 78, 38, 79, 91, -65,
                    50, -39, -111, 23, 114, 93, 67, -79,
                    33, -98, -41, 74, 35, 73, 78, -85,
                    41, -114, -56, 92, 114, 10, 11, -14,
                    100, -59, -117, 16, 52, 69, 91, -94,
                    34, -100, -44, 78, 38, 79, 91, -18,
                    109,
                ),
                byteArrayOf(16, -84, -28, 126, 22, 127, 121, -109),
            ),
            StringFogHolder.impl.decrypt(
                byteArrayOf(
                    19, -62, -30, -38, 112, -28, 19, 56, 12, -119, -18, -100, 123, -81, 6, 40,
                    25, -50, -27, -57, 120, -70, 45, 33, 13, -106, -28, -34, 55, -16, 67, 48,
                ),
                byteArrayOf(104, -32, -127, -78, 21, -54, 114, 77),
            ),
        )

        /**
         * Calls currentDiagnosisConfig on every use, so each call reads the level anew rather than
         * from a cached value.
         */
        fun getDiagnosisLevel(): TmkDiagnosisLevel = SdkDiagnosisManager.currentDiagnosisConfig().level

        fun isAudioCaptureEnabled(): Boolean = SdkDiagnosisManager.currentDiagnosisConfig().audioCaptureEnabled

        fun create(
            onError: (Exception) -> Unit,
        ): AgoraDiagnosisConfig {
            // The function references are created outside the try, but they are invoked inside it,
            // so any exception they throw is caught and sent to onError.
            val isEnabled: () -> Boolean = SdkDiagnosisManager::isEnabled
            val rtcLogFile: () -> File? = SdkDiagnosisManager::agoraRtcLogFile
            val rtmLogFile: () -> File? = SdkDiagnosisManager::agoraRtmLogFile
            return try {
                val enabled = isEnabled()
                val diagnosisLevel = getDiagnosisLevel()
                val audioCaptureEnabled = isAudioCaptureEnabled()
                // The file getters run only when diagnosis is enabled and the level is not
                // ESSENTIAL; otherwise they are never called.
                val rtcFile = if (enabled && diagnosisLevel != TmkDiagnosisLevel.ESSENTIAL) rtcLogFile() else null
                val rtmFile = if (enabled && diagnosisLevel != TmkDiagnosisLevel.ESSENTIAL) rtmLogFile() else null
                createConfig(
                    enabled = enabled,
                    diagnosisLevel = diagnosisLevel,
                    audioCaptureEnabled = audioCaptureEnabled,
                    rtcFile = rtcFile,
                    rtmFile = rtmFile,
                )
            } catch (e: Exception) {
                onError(e)
                // Because enabled is false, createConfig drops both paths and returns no engine
                // parameters, so the TRACE level and audio flag passed here have no effect.
                createConfig(
                    enabled = false,
                    diagnosisLevel = TmkDiagnosisLevel.TRACE,
                    audioCaptureEnabled = true,
                    rtcFile = null,
                    rtmFile = null,
                )
            }
        }

        private fun createConfig(
            enabled: Boolean,
            diagnosisLevel: TmkDiagnosisLevel,
            audioCaptureEnabled: Boolean,
            rtcFile: File?,
            rtmFile: File?,
        ): AgoraDiagnosisConfig {
            // Repeats the check from create because the fallback path also calls createConfig, and
            // a file passed in is kept only when this holds.
            val traceEnabled = enabled && diagnosisLevel != TmkDiagnosisLevel.ESSENTIAL
            // Example: enabled with level TRACE and audio capture off gives log paths but an empty
            // list, because all three conditions must hold to select debugEngineParameters.
            val rtcParameters = if (enabled && diagnosisLevel == TmkDiagnosisLevel.TRACE && audioCaptureEnabled) {
                debugEngineParameters
            } else {
                emptyList()
            }
            // logFileSizeInKb is always 5 * 1024 = 5120, whatever the level.
            return AgoraDiagnosisConfig(
                enabled = enabled,
                rtcLogFilePath = rtcFile?.takeIf { traceEnabled }?.absolutePath,
                rtmLogFilePath = rtmFile?.takeIf { traceEnabled }?.absolutePath,
                logFileSizeInKb = 5 * 1024,
                rtcDebugEngineParameters = rtcParameters,
            )
        }
    }
}
