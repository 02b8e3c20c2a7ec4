/*
 * Forwards the DiagnosisLogger interface to SdkDiagnosisManager, passing each log level, the
 * enabled check and network messages through unchanged.
 */
package app.diagnosis2

import app.privacy.DiagnosisLogger
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

object DiagnosisLogAdapter : DiagnosisLogger {
    override fun debug(tag: String, message: String) = SdkDiagnosisManager.d(tag, message)
    override fun info(tag: String, message: String) = SdkDiagnosisManager.i(tag, message)
    override fun warn(tag: String, message: String) = SdkDiagnosisManager.w(tag, message)
    /**
     * Passes null as the third argument, so no throwable is attached.
     */
    override fun error(tag: String, message: String) = SdkDiagnosisManager.e(tag, message, null)
    override fun isEnabled(): Boolean = SdkDiagnosisManager.isEnabled()
    override fun logNetwork(message: String) = SdkDiagnosisManager.logDiagnosisNetwork(message)
    /**
     * Always returns false, whatever SdkDiagnosisManager's state.
     */
    override fun isLoggable(): Boolean = false
}
