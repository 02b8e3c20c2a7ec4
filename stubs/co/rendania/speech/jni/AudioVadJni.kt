/*
 * Stand-in for the native voice activity detector (co.rendania.speech.jni.AudioVadJni). It decides per
 * frame by the energy of the samples given: the RMS level in dBFS is mapped linearly from -60 dBFS (0) to
 * -20 dBFS (1), and the frame is voice when that score reaches the threshold.
 */
package co.rendania.speech.jni

import kotlin.math.log10
import kotlin.math.sqrt

class AudioVadJni(private val sampleRate: Int, private val threshold: Float) {
    private var destroyed = false

    /** profile[0] receives the time spent in nanoseconds. */
    fun isVoice(samples: ShortArray, profile: LongArray): Boolean {
        check(!destroyed) { "VAD destroyed" }
        val start = System.nanoTime()
        if (samples.isEmpty()) return false
        var sum = 0.0
        for (s in samples) sum += s.toDouble() * s
        val rms = sqrt(sum / samples.size) / 32768.0
        val dbfs = if (rms > 0) 20 * log10(rms) else -120.0
        val score = ((dbfs + 60.0) / 40.0).coerceIn(0.0, 1.0)
        if (profile.isNotEmpty()) profile[0] = System.nanoTime() - start
        return score >= threshold
    }

    fun destroy() {
        destroyed = true
    }
}
