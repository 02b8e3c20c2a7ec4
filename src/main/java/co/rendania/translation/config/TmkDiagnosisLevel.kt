package co.rendania.translation.config

/**
 * Diagnosis detail level, from the least to the most recorded.
 * ESSENTIAL: the SDK log only; STANDARD: also the Agora logs; TRACE: also the engine parameters and,
 * with [TmkDiagnosisConfig.audioCaptureEnabled], PCM capture.
 */
enum class TmkDiagnosisLevel {
    ESSENTIAL,
    STANDARD,
    TRACE
}
