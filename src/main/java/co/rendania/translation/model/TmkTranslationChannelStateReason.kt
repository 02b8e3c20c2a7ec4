/*
 * Why a translation channel entered its state; rawValue is the text written to the logs.
 */
package co.rendania.translation.model

enum class TmkTranslationChannelStateReason(val rawValue: String) {
    NONE("none"),
    START_REQUESTED("start_requested"),
    RTC_CONNECTING("rtc_connecting"),
    RTC_CONNECTED("rtc_connected"),
    STARTED("started"),
    STOP_REQUESTED("stop_requested"),
    NETWORK_UNAVAILABLE("network_unavailable"),
    SESSION_EXPIRED("session_expired"),
    SERVICE_REJECTED("service_rejected"),
    MESSAGE_CHANNEL_FAILURE("message_channel_failure"),
    INVALID_CONFIGURATION("invalid_configuration"),
    ENGINE_ERROR("engine_error"),
}
