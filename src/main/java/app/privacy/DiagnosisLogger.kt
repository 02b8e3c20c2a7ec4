package app.privacy

/**
 * Sink of the SDK's diagnosis log calls; [LogForwarder] passes them to the one set as its delegate.
 */
interface DiagnosisLogger {
    fun debug(tag: String, message: String)
    fun info(tag: String, message: String)
    fun warn(tag: String, message: String)
    fun error(tag: String, message: String)
    fun isEnabled(): Boolean
    /** Whether lines are also written to files. */
    fun isLoggable(): Boolean
    /** Logs one line of network traffic (already masked). */
    fun logNetwork(message: String)
}
