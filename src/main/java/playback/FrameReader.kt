/*
 * Source of playback audio for PlaybackAudioPuller: fills the buffer with the given number of bytes
 * and returns 0, or a nonzero code on failure.
 */
package playback

fun interface FrameReader {
    fun pullPlaybackAudioFrame(buffer: ByteArray, size: Int): Int
}
