/*
 * Called like a function, it passes a captured Throwable to a two-argument callback with the fixed
 * code 2001114. The message is the throwable's own, or a fixed fallback text when that message is
 * null.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import co.rendania.translation.TmkTranslationException.ErrorCodes

internal class EngineInitErrorReport(
    @JvmField val callback: (errorCode: Int, errorMessage: String) -> Unit,
    @JvmField val error: Throwable,
) {
    operator fun invoke() {
        callback(
            ErrorCodes.ENGINE_INITIALIZATION_FAILED,
            error.message ?: StringFogHolder.stringFog.decrypt(
                byteArrayOf(
                    11, 44, 40, -5, 42, -26, -69, 27, 10, 39, 105, -26,
                    43, -82, -12, 26, 1, 98, 33, -4, 35, -22, -11, 17,
                    68, 43, 42, -5, 48, -93, -3, 21, 13, 46, 33, -10,
                ),
                byteArrayOf(100, 66, 68, -110, 68, -125, -101, 116),
            ),
        )
    }
}
