/*
 * Runs RTC diagnosis steps from an AgoraDiagnosisConfig and reports only failures through
 * recordRtcResult: one log-file step, then one step per configured parameter set, each wrapped by
 * reportStep.
 */
package app.diagnosis

import app.crypto2.StringFogHolder

internal object DiagnosisReporter {
    fun reportDiagnosis(
        config: AgoraDiagnosisConfig,
        setRtcLogFile: RtcLogFileSetter,
        turnRtcLogOff: () -> Int,
        setRtcParameters: RtcParametersSetter,
        recordRtcResult: (String, Int?, Exception?) -> Unit,
    ) {
        val rtcLogFilePath = config.rtcLogFilePath
        // Exactly one log-file step runs: the setter with the configured path, or turning the log
        // off when there is no path.
        if (rtcLogFilePath != null) {
            reportStep(
                stage = StringFogHolder.impl.decrypt(byteArrayOf(-102, 96, 58, -113, -118, 66, 58, -65, -123, 96), byteArrayOf(-23, 5, 78, -61, -27, 37, 124, -42)),
                step = { setRtcLogFile(rtcLogFilePath) },
                recordRtcResult = recordRtcResult,
            )
        } else {
            reportStep(
                stage = StringFogHolder.impl.decrypt(byteArrayOf(104, 1, -89, -99, 12, 15, -48, 16, 119, 16, -74, -93), byteArrayOf(27, 100, -45, -47, 99, 104, -106, 121)),
                step = turnRtcLogOff,
                recordRtcResult = recordRtcResult,
            )
        }

        // Steps follow list order and are labelled by index, e.g. the third entry becomes
        // "setParameters[2]"; an empty list adds no steps.
        config.rtcDebugEngineParameters.forEachIndexed { index, parameters ->
            reportStep(
                stage = "setParameters[$index]",
                step = { setRtcParameters(parameters) },
                recordRtcResult = recordRtcResult,
            )
        }
    }

    private fun reportStep(
        stage: String,
        step: () -> Int,
        recordRtcResult: (String, Int?, Exception?) -> Unit,
    ) {
        try {
            // Code 0 records nothing. Any other code is recorded with a null exception, and a
            // thrown exception is recorded with a null code, so one failing step never stops the
            // later ones.
            val code = step()
            if (code == 0) {
                return
            }
            recordRtcResult(stage, code, null)
        } catch (exception: Exception) {
            recordRtcResult(stage, null, exception)
        }
    }
}
