/*
 * Closes a room through the room API with retries, and writes a start, result or failure entry to
 * the diagnosis log. execute wraps the whole sequence in runCatching, including the start log, so
 * any exception but a cancellation becomes a failure log entry instead of reaching the caller.
 */
package app.crypto2

import app.net.CloseRoom
import app.net.RoomApiClient
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import kotlin.coroutines.cancellation.CancellationException

class RoomCloseWorkflow(
    private val params: Map<String, Any>,
    private val roomNo: String,
    private val token: String?,
) {

    suspend fun execute() {
        runCatching {
            SdkDiagnosisManager.logWorkflow(params, StringFogHolder.Decryptor.decrypt(byteArrayOf(122, 4, -41, 29),
                byteArrayOf(40, 75, -104, 80, 51, -78, -125, 86)), "ROOM_CLOSE_START roomNo=" + roomNo)

            // A null or blank token sends no authorization value. Any other token is sent as
            // "Bearer " followed by the token.
            val authorization = token?.takeIf { it.isNotBlank() }?.let { "Bearer " + it }

            val client = RoomApiClient()
            // The result of executeWithRetry becomes the runCatching value; onSuccess reads its
            // code and message.
            client.executeWithRetry(CloseRoom(client, roomNo, authorization))
        }
            .onSuccess { response ->
                SdkDiagnosisManager.logWorkflow(
                    params,
                    StringFogHolder.Decryptor.decrypt(byteArrayOf(106, 100, -89, 108), byteArrayOf(56, 43, -24, 33, -72, 118, -33, 32)),
                    "ROOM_CLOSE_RESULT roomNo=" +
                        roomNo +
                        " code=" + response.code +
                        " message=" + response.message,
                    if (response.code == 0) 'I' else 'W'
                )
            }
            .onFailure { throwable ->
                // A cancelled caller is not a failed close: its cancellation goes on up.
                if (throwable is CancellationException) throw throwable
                SdkDiagnosisManager.logWorkflow(
                    params,
                    StringFogHolder.Decryptor.decrypt(byteArrayOf(-44, 38, -69, 34), byteArrayOf(-122, 105, -12, 111, -63, -49,
                        -37, -113)),
                    "ROOM_CLOSE_FAIL roomNo=" +
                        roomNo +
                        " message=" + throwable.message,
                    'W'
                )
            }
    }
}
