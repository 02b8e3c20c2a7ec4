/*
 * How translations are delivered; value is sent as the room's translate mode.
 */
package co.rendania.translation.enums

enum class TmkTranslateDeliveryMode(val value: String) {
    DEFAULT("default"),
}
