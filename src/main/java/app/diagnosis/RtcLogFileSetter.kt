/*
 * Adapts RtcEngine.setLogFile to a (String) -> Int function returning the engine's result code.
 */
package app.diagnosis

import io.agora.rtc2.RtcEngine

internal class RtcLogFileSetter(
    private val engine: RtcEngine,
) : (String) -> Int {
    override fun invoke(path: String): Int {
        return engine.setLogFile(path)
    }
}
