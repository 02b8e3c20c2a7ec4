/*
 * Sends the scenario to RoomUpdateService for the session's room and, only when the server
 * confirms, stores it in session.config before calling onSuccess; otherwise onFailure gets a code
 * and message.
 */
package app.translation.channel

import app.config2.RoomUpdateService
import app.crypto2.StringFogHolder
import co.rendania.translation.enums.TmkRoomScenario

/**
 * Updates the room scenario on the server and, on success, applies it to the session config.
 */
class SetScenarioAction(
    private val session: DialogSession,
    private val scenario: TmkRoomScenario,
    private val onSuccess: () -> Unit,
    private val onFailure: (code: Int, message: String) -> Unit,
) {
    suspend fun invoke() {
        // A null audioInput sends no request and leaves response null, so the failure branch runs.
        val response = session.audioInput?.let { input ->
            RoomUpdateService.instance.updateRoomScenario(input.roomId, scenario.value)
        }
        if (response?.isSuccess == true) {
            session.config.roomScenario = scenario
            onSuccess()
        } else {
            // When there is no response, the code falls back to 2003002 and the message comes from
            // StringFogHolder.
            val code = response?.code ?: 2003002
            val message = response?.message
                ?: StringFogHolder.impl.decrypt(
                    byteArrayOf(
                        -119, -105, 80, -80, 44, 0, -57, -119, -27, -105, 77, -9, 1, 14,
                        -64, -35, -84, -112, 87, -93, 6, 0, -40, -108, -65, -101, 90,
                    ),
                    byteArrayOf(-59, -2, 62, -41, 111, 97, -76, -3),
                )
            onFailure(code, message)
        }
    }
}
