package playback

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackAudioPullerTest {
    @Test
    fun pullsWholeFramesAtTheClockPaceUntilStoppedOrTheReaderFails() {
        val sizes = mutableListOf<Int>()
        var delivered = 0
        PlaybackAudioPuller.frameListener = FrameListener { delivered += it.size }
        val t0 = System.currentTimeMillis()
        val loop = thread { PlaybackAudioPuller.startPulling(FrameReader { _, n -> sizes += n; 0 }, 20, 16000, 1, null) }
        Thread.sleep(300)
        PlaybackAudioPuller.stop()
        val elapsed = System.currentTimeMillis() - t0
        loop.join(2000)
        assertFalse(loop.isAlive)
        // 16 kHz mono 20 ms frames are 640 bytes; no more than one frame per 20 ms of wall time.
        assertTrue(sizes.isNotEmpty() && sizes.all { it % 640 == 0 })
        assertTrue(delivered in 1..sizes.sum())
        assertTrue(sizes.sum() / 640 <= elapsed / 20 + 1)

        val failing = thread { PlaybackAudioPuller.startPulling(FrameReader { _, _ -> -1 }, 20, 16000, 1, null) }
        failing.join(2000)
        assertFalse(failing.isAlive)
        // A frame size of zero is refused at once.
        PlaybackAudioPuller.startPulling(FrameReader { _, _ -> 0 }, 0, 16000, 1, null)

        // The failed loop gave its place up: a new one pulls, here whole 100 ms frames of 44.1 kHz
        // mono (8820 bytes). Stopped and at once replaced, it pulls no more once it wakes.
        val oldSizes = CopyOnWriteArrayList<Int>()
        val old = thread { PlaybackAudioPuller.startPulling(FrameReader { _, n -> oldSizes += n; 0 }, 100, 44100, 1, null) }
        while (oldSizes.isEmpty() && old.isAlive) Thread.sleep(5)
        PlaybackAudioPuller.stop()
        val pulledBeforeStop = oldSizes.size
        val next = thread { PlaybackAudioPuller.startPulling(FrameReader { _, _ -> 0 }, 20, 16000, 1, null) }
        old.join(1000)
        Thread.sleep(200)
        assertFalse(old.isAlive)
        assertTrue(pulledBeforeStop > 0)
        assertEquals(pulledBeforeStop, oldSizes.size)
        assertTrue(oldSizes.all { it % 8820 == 0 })
        assertTrue(next.isAlive)
        PlaybackAudioPuller.stop()
        next.join(1000)
    }
}
