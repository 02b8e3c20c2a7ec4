/*
 * Asks RoomUpdateService to change the room's scenario and reports the outcome through the two
 * callbacks. Only a successful response updates session.config, while a missing channel state or a
 * failed response goes to onError.
 */
package app.translation.channel

import app.config2.RoomUpdateService
import app.crypto2.StringFogHolder
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.enums.TmkRoomScenario

internal class RoomScenarioUpdateTask(
    private val session: TranslationChannelEngine,
    private val scenario: TmkRoomScenario,
    private val onDone: () -> Unit,
    private val onError: (Int, String) -> Unit,
) {

    suspend fun switchScenario() {
        // This is null when the session has no dialogClient, so no request is sent and the
        // else branch runs.
        val response = session.dialogClient?.let { dialog ->
            RoomUpdateService.updateRoomScenario(dialog.roomId, scenario.value)
        }
        if (response?.isSuccess == true) {
            session.config.roomScenario = scenario
            onDone()
        } else {
            // With no response, the error code falls back to 2003002 and the message to a
            // decrypted constant.
            val error = response?.code ?: ErrorCodes.INVALID_STATE
            val message = response?.message ?: StringFogHolder.impl.decrypt(
                byteArrayOf(
                    -119, 97, -108, 23, -33, -56, -10, 82, -27, 97, -119, 80, -14, -58,
                    -15, 6, -84, 102, -109, 4, -11, -56, -23, 79, -65, 109, -98
                ),
                byteArrayOf(-59, 8, -6, 112, -100, -87, -123, 38)
            )
            onError(error, message)
        }
    }
}
