/*
 * Turns the native AudioVadJni's per-frame voice/non-voice decisions into debounced speech start
 * and end events. Call init before pushing audio, because pushAudio returns false while no native
 * handle exists. A run of consecutive voice frames reaching vadBeginFrames fires onVadStart once.
 * A run of consecutive silence frames reaching vadEndFrames then fires onVadEnd. release destroys
 * the handle, clears the counters and drops the callback.
 */
package co.rendania.offlinesdk.vad

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.speech.jni.AudioVadJni
import app.crypto2.StringFogHolder

class VadDetector(
    private val sampleRate: Int = 16000,
    private val threshold: Float = 0.9f
) {
    companion object {
        private val LOG_TAG = StringFogHolder.impl.decrypt(
            byteArrayOf(-15, 8, 50, 19, -26, -97, -27, 43, -45, 6, 36),
            byteArrayOf(-89, 105, 86, 87, -125, -21, -128, 72)
        )
    }

    interface Callback {
        fun onVadStart()
        fun onVadEnd()
    }

    private var vadJni: AudioVadJni? = null
    private var callback: Callback? = null

    private var speaking = false
    private var voiceFrames = 0
    private var silenceFrames = 0

    // Thresholds are counted in 20 ms frames
    private var vadBeginFrames = 12
    private var vadEndFrames = 48

    fun setVadBeginMs(ms: Int) {
        // Integer division truncates, so 250 ms gives 12 frames (240 ms); any value under 20 ms,
        // including zero or negative, clamps to one frame.
        vadBeginFrames = (ms / 20).coerceAtLeast(1)
    }

    fun setVadEndMs(ms: Int) {
        vadEndFrames = (ms / 20).coerceAtLeast(1)
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    val isSpeaking: Boolean get() = speaking
    /**
     * Derived from the frame count, so after setVadBeginMs(250) this reports 240, not 250.
     */
    val vadBeginDurationMs: Int get() = vadBeginFrames * 20

    fun init() {
        vadJni = AudioVadJni(sampleRate, threshold)
        SdkDiagnosisManager.logSdk(LOG_TAG, "init: sampleRate=$sampleRate threshold=$threshold vadBegin=${vadBeginFrames * 20}ms vadEnd=${vadEndFrames * 20}ms")
    }

    fun pushAudio(samples: ShortArray): Boolean {
        val jni = vadJni ?: return false
        val profile = LongArray(1)
        val voiceDetected = jni.isVoice(samples, profile)

        // Each frame zeroes the opposite counter, so only uninterrupted runs count toward a
        // transition.
        if (voiceDetected) {
            voiceFrames++
            silenceFrames = 0
        } else {
            silenceFrames++
            voiceFrames = 0
        }

        // Events strictly alternate; with the defaults, 12 voice frames (240 ms) start a segment
        // and 48 silence frames (960 ms) end it.
        if (!speaking) {
            if (voiceFrames >= vadBeginFrames) {
                speaking = true
                SdkDiagnosisManager.logSdk(LOG_TAG, "VAD start (voice frames=$voiceFrames)")
                callback?.onVadStart()
            }
        } else {
            if (silenceFrames >= vadEndFrames) {
                speaking = false
                SdkDiagnosisManager.logSdk(LOG_TAG, "VAD end (silence frames=$silenceFrames)")
                callback?.onVadEnd()
            }
        }
        return voiceDetected
    }

    // Converts little-endian 16-bit PCM bytes to samples
    fun pushAudioBytes(data: ByteArray): Boolean {
        // A trailing odd byte is dropped; for example, bytes 0x34, 0x12 become the sample 0x1234.
        val shorts = ShortArray(data.size / 2)
        for (i in shorts.indices) {
            val lo = data[i * 2].toInt() and 0xFF
            val hi = data[i * 2 + 1].toInt() shl 8
            shorts[i] = (hi or lo).toShort()
        }
        return pushAudio(shorts)
    }

    /**
     * Ends any active segment without calling onVadEnd and keeps the native handle.
     */
    fun reset() {
        speaking = false
        voiceFrames = 0
        silenceFrames = 0
    }

    fun release() {
        SdkDiagnosisManager.logSdk(
            LOG_TAG,
            StringFogHolder.impl.decrypt(
                byteArrayOf(-102, 115, 18, 127, 8, -18, -23),
                byteArrayOf(-24, 22, 126, 26, 105, -99, -116, -123)
            )
        )
        // Nulling the handle makes later pushAudio calls return false until init runs again.
        vadJni?.destroy()
        vadJni = null
        reset()
        callback = null
    }
}
