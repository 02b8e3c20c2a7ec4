/*
 * Life-cycle state of a translation channel, reported in a TmkTranslationChannelStateSnapshot;
 * rawValue is the text written to the logs.
 */
package co.rendania.translation.model

enum class TmkTranslationChannelState(val rawValue: String) {
    IDLE("idle"),
    STARTING("starting"),
    RUNNING("running"),
    RECONNECTING("reconnecting"),
    DEGRADED("degraded"),
    STOPPING("stopping"),
    FAILED("failed"),
}
