/*
 * Online speech recognition engine; apiValue is the value sent to the service.
 */
package co.rendania.translation.enums

enum class TmkOnlineRecognizeEngine(val apiValue: String) {
    DEFAULT("default"),
    END_TO_END("end_to_end"),
}
