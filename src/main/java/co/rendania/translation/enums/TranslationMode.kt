/*
 * Whether a room or channel translates through the cloud or on the device.
 */
package co.rendania.translation.enums

enum class TranslationMode {
    ONLINE,
    OFFLINE,
}
