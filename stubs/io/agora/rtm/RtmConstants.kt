/*
 * Stand-in for Agora's io.agora.rtm.RtmConstants: the enums this SDK and the stand-in client use.
 */
package io.agora.rtm

class RtmConstants {
    enum class RtmLogLevel { NONE, INFO }

    enum class RtmConnectionState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, FAILED }

    enum class RtmConnectionChangeReason {
        CONNECTING, JOIN_SUCCESS, INTERRUPTED, BANNED_BY_SERVER, JOIN_FAILED, LEAVE_CHANNEL,
        INVALID_APP_ID, INVALID_TOKEN, TOKEN_EXPIRED, LOGIN_SUCCESS, LOGOUT,
    }
}
