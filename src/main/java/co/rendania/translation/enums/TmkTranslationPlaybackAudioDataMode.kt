/*
 * How TTS playback audio reaches the app: pushed to the listener, or pulled frame by frame.
 */
package co.rendania.translation.enums

enum class TmkTranslationPlaybackAudioDataMode {
    CALLBACK_MODE,
    PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA,
}
