/*
 * Channel layout of the offline engine's audio: MONO or STEREO.
 */
package co.rendania.translation.enums

enum class TmkOfflineAudioChannelMode {
    MONO,
    STEREO,
}
