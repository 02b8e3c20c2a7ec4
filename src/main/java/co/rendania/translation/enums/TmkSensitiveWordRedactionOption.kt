/*
 * Sensitive-word redaction switch of a room; value is sent as the request flag.
 */
package co.rendania.translation.enums

enum class TmkSensitiveWordRedactionOption(val value: Boolean) {
    ENABLED(true),
}
