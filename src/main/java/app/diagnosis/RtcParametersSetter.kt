/*
 * Adapts RtcEngine.setParameters to a (String) -> Int function that passes the engine's result
 * code back.
 */
package app.diagnosis

import io.agora.rtc2.RtcEngine

internal class RtcParametersSetter(
    private val engine: RtcEngine,
) : (String) -> Int {
    override fun invoke(parameters: String): Int {
        return engine.setParameters(parameters)
    }
}
