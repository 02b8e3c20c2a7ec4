/*
 * Server-side room scenario; value is sent as the room's scenario.
 */
package co.rendania.translation.enums

enum class TmkRoomScenario(val value: String) {
    TRANSLATE_SPEECH_TO_SPEECH("translate_speech_to_speech"),
}
