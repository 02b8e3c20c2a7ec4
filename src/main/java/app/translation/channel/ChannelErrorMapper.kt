/*
 * Turns numeric channel error codes into channel state reasons, so callers can act on a category
 * instead of a raw code. Four codes map one-to-one. Code 2003004 is split in two by inspecting the
 * message, and every other code falls back to ENGINE_ERROR.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelStateReason

object ChannelErrorMapper {
    /**
     * The message is read only for code 2003004. For example, mapReason(2001107, "x") gives
     * NETWORK_UNAVAILABLE and mapReason(42, "x") gives ENGINE_ERROR.
     */
    fun mapReason(code: Int, message: String): TmkTranslationChannelStateReason {
        return when (code) {
            ErrorCodes.INVALID_CONFIGURATION -> TmkTranslationChannelStateReason.INVALID_CONFIGURATION
            ErrorCodes.NETWORK_UNAVAILABLE -> TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE
            ErrorCodes.SESSION_EXPIRED -> TmkTranslationChannelStateReason.SESSION_EXPIRED
            ErrorCodes.INVALID_STATE -> TmkTranslationChannelStateReason.SERVICE_REJECTED
            // Either of two phrases is enough for SERVICE_REJECTED: each is decrypted on every
            // call and searched for anywhere in the message without regard to case. If neither
            // phrase is found, the result is MESSAGE_CHANNEL_FAILURE.
            2003004 -> {
                // The message text tells a service rejection apart from a channel failure
                if (message.contains(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(
                                23, -90, 37, -125, 114, 11, 56, 34, 17, -89, 62, -102, 55,
                                12, 107, 38, 22, -29, 56, -109, 113, 21, 113, 45, 1
                            ),
                            byteArrayOf(100, -61, 87, -11, 23, 121, 24, 67)
                        ),
                        ignoreCase = true
                    ) ||
                    message.contains(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(
                                -48, -109, 58, 15, -47, -51, 22, -28, -62, -125, 44, 16, -41,
                                -114, 6, -83, -57, -42, 39, 31, -34, -62, 26, -86, -58
                            ),
                            byteArrayOf(-93, -10, 72, 121, -72, -82, 115, -60)
                        ),
                        ignoreCase = true
                    )
                ) {
                    TmkTranslationChannelStateReason.SERVICE_REJECTED
                } else {
                    TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE
                }
            }
            else -> TmkTranslationChannelStateReason.ENGINE_ERROR
        }
    }

}
