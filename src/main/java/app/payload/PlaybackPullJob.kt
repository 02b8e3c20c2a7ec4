/*
 * Starts PlaybackAudioPuller with the configured interval and audio format, giving it the
 * companion's pullAudioFrame, which reads playback bytes from the current DialogClient engine.
 */
package app.payload

import playback.PlaybackAudioPuller

internal class PlaybackPullJob(
    private val intervalMs: Int,
    private val sampleRate: Int,
    private val channelCount: Int,
    private val lengthInByte: Int?,
) {

    fun start() {

        PlaybackAudioPuller.startPulling(
            reader = ::pullAudioFrame,
            frameDurationMs = intervalMs,
            sampleRateHz = sampleRate,
            channels = channelCount,
            expectedFrameBytes = lengthInByte,
        )
    }

    companion object {
        private fun pullAudioFrame(buffer: ByteArray, frameSize: Int): Int {
            val engine = DialogClient.engineWrapper
            // Returns -1 when there is no engine wrapper or it holds no engine, otherwise whatever
            // the engine reports.
            return if (engine != null) {
                engine.engine?.pullPlaybackAudioFrame(buffer, frameSize) ?: -1
            } else {
                -1
            }
        }
    }
}
