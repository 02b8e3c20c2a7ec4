/*
 * Relays engine callbacks to the translation engine: the language pair and audio lifecycle events
 * go to its session, while counts, timing, toggles, flags and messages go to a telemetry object
 * fetched from engine.telemetryConfig on every call. The silent start and end events are accepted
 * but do nothing. Finishing audio is the only event that also notifies the engine's listener,
 * passing an encoded event name and the audio id.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import app.translation.listener.EngineEventListener

internal class TranslationEventForwarder(
    private val engine: TranslationChannelEngine,
) : EngineEventListener {

    override fun notifyChannelPair(sourceLanguage: String, targetLanguage: String) {
        engine.session.setLanguages(sourceLanguage, targetLanguage)
    }

    override fun updateLevel(finalCount: Int, pendingCount: Int) {
        engine.telemetryConfig.createTelemetry().recordCounts(finalCount, pendingCount)
    }

    override fun pauseSession() {
        engine.telemetryConfig.createTelemetry().markStartTime()
    }

    override fun finishSession() {
        engine.telemetryConfig.createTelemetry().markEndTime()
    }

    override fun stopSession() {
        engine.telemetryConfig.createTelemetry().resetStats()
    }

    override fun enableMute() {
        engine.telemetryConfig.createTelemetry().recordToggle(true)
    }

    override fun disableMute() {
        engine.telemetryConfig.createTelemetry().recordToggle(false)
    }

    override fun startListening() {
        engine.telemetryConfig.createTelemetry().recordFlag(true)
    }

    override fun stopListening() {
        engine.telemetryConfig.createTelemetry().recordFlag(false)
    }

    override fun onAudioStarted() {
        // Nothing to do for this event.
    }

    override fun onAudioStopped() {
        // Nothing to do for this event.
    }

    /**
     * Messages store the detail as the summary with an empty extra and repeat false, whereas
     * showError stores it as extra with a null summary and repeat true.
     */
    override fun showMessage(detail: String) {
        engine.telemetryConfig.createTelemetry().recordEvent(
            detail,
            "",
            false,
        )
    }

    override fun showError(detail: String) {
        engine.telemetryConfig.createTelemetry().recordEvent(
            null,
            detail,
            true,
        )
    }

    override fun onTranslationResult(id: String, payload: String) {
        engine.session.finishAudio(id)
        // The listener is nullable, so this notification is skipped when none is set; the session
        // has already been told either way.
        engine.callback?.onEvent(
            StringFogHolder.impl.decrypt(
                byteArrayOf(
                    -124, 66, 50, -125, -49, 9, -64, 99,
                    -108, 87, 53, -67, -3, 30, -47, 97,
                    -107, 95, 55, -71, -58,
                ),
                byteArrayOf(-16, 54, 65, -36, -94, 108, -76, 2),
            ),
            id,
        )
    }

    /**
     * Cancel, stop and fail only update the session with the id; unlike finish, they send no
     * listener event.
     */
    override fun onFinalResult(id: String, payload: String) {
        engine.session.cancelAudio(id)
    }

    override fun onPartialResult(id: String, payload: String) {
        engine.session.stopAudio(id)
    }

    override fun onSegmentEnd(id: String, payload: String) {
        engine.session.failAudio(id)
    }
}
