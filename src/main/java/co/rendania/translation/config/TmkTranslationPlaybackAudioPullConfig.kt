/*
 * Pull-mode playback settings: the pull interval in milliseconds and the bytes per pulled frame;
 * a null length lets the puller compute it from sample rate, channels and interval.
 */
package co.rendania.translation.config

data class TmkTranslationPlaybackAudioPullConfig @JvmOverloads constructor(
    val intervalMs: Int = 20,
    val lengthInByte: Int? = null,
)
