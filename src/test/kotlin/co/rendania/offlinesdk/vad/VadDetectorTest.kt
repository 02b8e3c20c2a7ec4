/*
 * Drives VadDetector with 20 ms frames of a 440 Hz tone at 16 kHz, 320 samples each, whose
 * amplitude makes them loud or quiet. With a 100 ms begin and a 200 ms end, five loud frames start
 * speech and ten quiet frames end it. Pushes before init or after release return false.
 */
package co.rendania.offlinesdk.vad

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VadDetectorTest {
    private fun frame(amplitude: Double) = ShortArray(320) { (amplitude * sin(2 * PI * 440 * it / 16000)).toInt().toShort() }

    /**
     * Writes each sample little-endian: even indexes take its low 8 bits and odd indexes the next
     * 8.
     */
    private fun toBytes(s: ShortArray) = ByteArray(s.size * 2) { i -> (s[i / 2].toInt() shr (8 * (i % 2))).toByte() }

    @Test
    fun startsOnATonAndEndsOnTheSilenceAfter() {
        val events = mutableListOf<String>()
        val vad = VadDetector()
        vad.setVadBeginMs(100)
        vad.setVadEndMs(200)
        vad.setCallback(object : VadDetector.Callback {
            override fun onVadStart() { events += "start" }
            override fun onVadEnd() { events += "end" }
        })
        assertFalse(vad.pushAudio(frame(10000.0))) // before init
        vad.init()
        repeat(20) { vad.pushAudio(frame(0.0)) }
        assertEquals(emptyList<String>(), events)
        repeat(4) { vad.pushAudioBytes(toBytes(frame(10000.0))) }
        assertEquals(emptyList<String>(), events)
        vad.pushAudioBytes(toBytes(frame(10000.0)))
        assertEquals(listOf("start"), events)
        // At amplitude 30 the frames count as silence; nine of them make 180 ms, short of 200, so
        // speech ends only on the tenth.
        repeat(9) { vad.pushAudio(frame(30.0)) }
        assertEquals(listOf("start"), events)
        vad.pushAudio(frame(30.0))
        assertEquals(listOf("start", "end"), events)
        vad.release()
        assertFalse(vad.pushAudio(frame(10000.0)))
    }
}
