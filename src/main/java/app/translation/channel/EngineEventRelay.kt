/*
 * Forwards engine listener callbacks to the wrapped TranslationChannelEngine. Result callbacks
 * look up a language object by request id and hand it the text. Level, mute, session, listening
 * and message callbacks each get a telemetry object from the engine's telemetryConfig and record
 * one value. The translation result also goes to the engine listener under a fixed event name. The
 * relay holds no state besides the engine reference.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import app.translation.listener.EngineEventListener

internal class EngineEventRelay(
    @JvmField val engine: TranslationChannelEngine,
) : EngineEventListener {

    override fun onPartialResult(text: String, requestId: String) {
        // When sessionForTrace returns null for an unknown request id, the text is dropped without
        // error, as in the final-result and segment-end handlers.
        engine.sessionForTrace(requestId)?.stopAudio(text)
    }

    override fun onFinalResult(text: String, requestId: String) {
        engine.sessionForTrace(requestId)?.cancelAudio(text)
    }

    override fun onTranslationResult(text: String, requestId: String) {
        // The language object is called before the outside listener is told, and the listener call
        // still runs when no language matches.
        engine.sessionForTrace(requestId)?.finishAudio(text)
        engine.callback?.onEvent(
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(
                    -67, 5, 111, 127, -7, -127, -126, -67, -83, 16, 104,
                    65, -53, -106, -109, -65, -84, 24, 106, 69, -16,
                ),
                byteArrayOf(-55, 113, 28, 32, -108, -28, -10, -36),
            ),
            text,
        )
    }

    override fun updateLevel(micLevel: Int, playerLevel: Int) {
        engine.telemetryConfig.createTelemetry().recordCounts(micLevel, playerLevel)
    }

    override fun onSegmentEnd(segmentId: String, requestId: String) {
        engine.sessionForTrace(requestId)?.failAudio(segmentId)
    }

    override fun onAudioStarted() { engine.telemetryConfig }

    override fun onAudioStopped() { engine.telemetryConfig }

    override fun enableMute() {
        engine.telemetryConfig.createTelemetry().recordToggle(true)
    }

    override fun disableMute() {
        engine.telemetryConfig.createTelemetry().recordToggle(false)
    }

    override fun pauseSession() {
        engine.telemetryConfig.createTelemetry().markStartTime()
    }

    override fun finishSession() {
        engine.telemetryConfig.createTelemetry().markEndTime()
    }

    override fun showError(message: String) {
        // Errors pass null first, the text second and true, while showMessage passes the text
        // first, an empty string and false.
        engine.telemetryConfig.createTelemetry().recordEvent(null, message, true)
    }

    override fun showMessage(message: String) {
        engine.telemetryConfig.createTelemetry().recordEvent(message, "", false)
    }

    override fun startListening() {
        engine.telemetryConfig.createTelemetry().recordFlag(true)
    }

    override fun stopListening() {
        engine.telemetryConfig.createTelemetry().recordFlag(false)
    }

    override fun stopSession() {
        engine.telemetryConfig.createTelemetry().resetStats()
    }

    override fun notifyChannelPair(sourceLanguage: String, targetLanguage: String) {
        // 两个方向的会话各自收到相反顺序的一对值
        engine.directionSessions.first.setLanguages(sourceLanguage, targetLanguage)
        // With source A and target B, the first session gets (A, B) and the second (B, A).
        engine.directionSessions.second.setLanguages(targetLanguage, sourceLanguage)
    }
}
