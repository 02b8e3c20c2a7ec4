package co.rendania.translation.config

import java.io.File

/**
 * 诊断落盘配置。
 */
data class TmkDiagnosisConfig @JvmOverloads constructor(
    val enabled: Boolean = true,
    val level: TmkDiagnosisLevel = TmkDiagnosisLevel.ESSENTIAL,
    val rootDirectory: File? = null,
    /** Whether audio is captured for diagnosis; off by default. */
    val audioCaptureEnabled: Boolean = false
)
