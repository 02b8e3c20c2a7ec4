/*
 * Receives each buffer of playback audio PlaybackAudioPuller has pulled.
 */
package playback

fun interface FrameListener {
    fun onFrame(buffer: ByteArray)
}
