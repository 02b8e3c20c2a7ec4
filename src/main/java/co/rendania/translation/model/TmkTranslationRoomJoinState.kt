/*
 * Join state of a TmkTranslationRoom: local only until the server answers, then created, joining,
 * joined or failed, and closed at the end.
 */
package co.rendania.translation.model

enum class TmkTranslationRoomJoinState {
    LOCAL_ONLY,
    CREATED,
    JOINING,
    JOINED,
    JOIN_FAILED,
    CLOSED,
}
