/*
 * Creates dialogs through the room API. Each request goes through the client's executeWithRetry,
 * and the response payload is returned only when the response code is zero. Any other code becomes
 * a thrown TmkTranslationException that carries that code as actualErrorCode, so callers get either data
 * or an exception. Both methods share one client and follow the same pattern.
 */
package app.dialog

import app.crypto2.StringFogHolder
import app.net.CreateDialog
import app.net.CreateDialogOneChannel
import app.net.RoomApiClient
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes

/**
 * The client defaults to a new RoomApiClient, so each repository built without an argument gets
 * its own instance.
 */
class DialogRepository(
    @JvmField val client: RoomApiClient = RoomApiClient(),
) {
    suspend fun createDialog(req: CreateDialogReq): CreateDialogRes {
        val response = client.executeWithRetry(CreateDialog(client, req))
        // Zero is the only success code. Any other code, for example 5, becomes an exception with
        // actualErrorCode 5 and the fixed error code 2001103.
        if (response.code != 0) {
            // A non-blank message fills both the message and actualErrorMessage. A blank message
            // leaves actualErrorMessage null and uses a string from StringFogHolder.decryptor as the context
            // instead.
            throw TmkTranslationException.wrapActual(
                errorCode = ErrorCodes.ROOM_CREATION_FAILED,
                message = response.message.takeIf { it.isNotBlank() }
                    ?: StringFogHolder.decryptor.decrypt(
                        byteArrayOf(85, -61, -91, 31, 41, -32, -105, 74, 127, -48, -84, 17, 58, -91, -47, 79, 127, -35, -91, 26),
                        byteArrayOf(22, -79, -64, 126, 93, -123, -73, 46),
                    ),
                actualErrorCode = response.code,
                actualErrorMessage = response.message.takeUnless { it.isBlank() },
                actualErrorDomain = StringFogHolder.decryptor.decrypt(
                    byteArrayOf(34, -79, -13, -51, -25, 106, 28),
                    byteArrayOf(64, -48, -112, -90, -126, 4, 120, 64),
                ),
            )
        }
        return response.data
    }

    suspend fun createDialogOneChannel(req: CreateDialogOneChannelReq): CreateDialogRes {
        val response = client.executeWithRetry(CreateDialogOneChannel(client, req))
        // This follows the same flow as createDialog, with its own fallback context string. Data
        // is returned only after code 0.
        if (response.code != 0) {
            throw TmkTranslationException.wrapActual(
                errorCode = ErrorCodes.ROOM_CREATION_FAILED,
                message = response.message.takeIf { it.isNotBlank() }
                    ?: StringFogHolder.decryptor.decrypt(
                        byteArrayOf(-29, -59, -104, 10, -128, -24, -125, 42, -49, -39, -110, 75, -112, -28, -62, 43, -49, -48, -35, 13, -107, -28, -49, 34, -60),
                        byteArrayOf(-96, -73, -3, 107, -12, -115, -93, 71),
                    ),
                actualErrorCode = response.code,
                actualErrorMessage = response.message.takeUnless { it.isBlank() },
                actualErrorDomain = StringFogHolder.decryptor.decrypt(
                    byteArrayOf(63, -82, -83, -120, -29, -28, -63),
                    byteArrayOf(93, -49, -50, -29, -122, -118, -91, 76),
                ),
            )
        }
        return response.data
    }
}
