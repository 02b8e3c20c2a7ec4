/*
 * Puts the engine back to an idle runtime state with no reason and an encoded message, then
 * signals completion through the callback given at construction.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason

class ResetChannelStateAction(
    private val engine: TranslationChannelEngine2,
    private val onDone: () -> Unit,
) {

    fun run() {
        engine.updateRuntimeState(
            state = TmkTranslationChannelState.IDLE,
            reason = TmkTranslationChannelStateReason.NONE,
            message = StringFogHolder.impl.decrypt(
                byteArrayOf(
                    74, 108, 63, 82, -92, -66, -49, -1,
                    76, 113, 39, 94, -92, -5, -118, -3,
                    66, 107, 61, 94, -22, -78, -127, -6,
                    81, 107, 50, 87, -93, -95, -118, -9,
                ),
                byteArrayOf(37, 2, 83, 59, -54, -37, -17, -109),
            ),
        )
        // onDone runs only after updateRuntimeState returns, so if that call throws, the callback
        // is skipped and the exception reaches the caller of run.
        onDone()
    }
}
