/*
 * On leaving a room, either prepares it again through DialogClient or only logs a warning.
 */
package app.payload

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import app.crypto2.StringFogHolder

internal class LeaveRoomPrepareJob(
    private val roomId: String,
    private val preserve: Boolean,
    private val client: DialogClient,
) {
    suspend fun run() {
        // An empty roomId does nothing at all.
        if (roomId.isNotEmpty()) {
            if (preserve) {
                client.prepareRoom(roomId)
            } else {
                // With preserve false, only a warning naming the room is logged.
                SdkDiagnosisManager.w(
                    StringFogHolder.stringFog.decrypt(
                        byteArrayOf(-72, -45, -67, 104, 6, 67, 93, 35),
                        byteArrayOf(-12, -70, -45, 15, 69, 34, 46, 87)
                    ),
                    "preserve prepared room on leave room=$roomId"
                )
            }
        }
    }
}
