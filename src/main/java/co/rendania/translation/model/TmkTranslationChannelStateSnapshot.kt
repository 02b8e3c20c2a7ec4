/*
 * Records one channel state with its reason, an optional code and message, and whether it is
 * recoverable.
 */
package co.rendania.translation.model

/**
 * updatedAtMs defaults to the construction time, so copy() keeps the old timestamp unless a new
 * one is passed.
 */
data class TmkTranslationChannelStateSnapshot(
    val state: TmkTranslationChannelState,
    val reason: TmkTranslationChannelStateReason,
    val code: Int? = null,
    val message: String = "",
    val isRecoverable: Boolean = true,
    val updatedAtMs: Long = System.currentTimeMillis()
)
