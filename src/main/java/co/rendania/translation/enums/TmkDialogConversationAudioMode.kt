/*
 * Audio mode of a one-to-one dialog: STANDARD (one stereo stream) or LOW_LATENCY (each side on its
 * own mono member).
 */
package co.rendania.translation.enums

enum class TmkDialogConversationAudioMode {
    STANDARD,
    LOW_LATENCY,
}
