/*
 * Called like a function, it sets the engine's runtime state to IDLE with reason NONE and a fixed
 * message, then runs onReady.
 */
package app.translation.channel

import app.crypto2.StringFogHolder
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason

internal class IdleStateReport(
    @JvmField val engine: TranslationChannelEngine,
    @JvmField val onReady: () -> Unit,
) {
    operator fun invoke() {
        engine.updateRuntimeState(
            TmkTranslationChannelState.IDLE, TmkTranslationChannelStateReason.NONE,
            message = StringFogHolder.stringFog.decrypt(
                byteArrayOf(
                    15, -91, -22, 77, 109, 97, -102, -111, 14, -82, -85, 80,
                    108, 41, -43, -112, 5, -21, -29, 74, 100, 109, -44, -101,
                    64, -94, -24, 77, 119, 109, -37, -110, 9, -79, -29, 64,
                ),
                byteArrayOf(96, -53, -122, 36, 3, 4, -70, -2),
            ),
        )
        // onReady runs only after updateRuntimeState returns, so the state is already reset when
        // it starts.
        onReady()
    }
}
