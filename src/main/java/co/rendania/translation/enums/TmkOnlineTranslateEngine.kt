/*
 * Online translation engine; apiValue is the value sent to the service.
 */
package co.rendania.translation.enums

enum class TmkOnlineTranslateEngine(val apiValue: String) {
    AUTOMATIC("automatic"),
}
