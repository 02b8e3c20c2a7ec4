/*
 * Transfer mode a channel's engine runs in: the listen and one-to-one roles, or one of the
 * transport modes that name the engine (ASR over WebSocket, speech-to-text ASR, LLM over
 * WebSocket, audio).
 */
package co.rendania.sdk.common.enums

enum class TransModeType {
    LISTEN,
    ONE_TO_ONE,
    TRANS_ASR_WS,
    TRANS_STT_ASR,
    TRANS_LLM_WS,
    TRANS_AUDIO,
}
