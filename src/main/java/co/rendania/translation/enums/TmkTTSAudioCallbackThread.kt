/*
 * Thread on which TTS audio callbacks reach the listener.
 */
package co.rendania.translation.enums

enum class TmkTTSAudioCallbackThread {
    MAIN,
    BACKGROUND,
}
