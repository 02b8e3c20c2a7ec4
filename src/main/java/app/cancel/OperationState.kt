/*
 * Generation guard for the SDK's asynchronous operations. begin hands out a PendingToken that
 * supersedes every earlier one; dispatch runs a result only for the newest token, so a late result
 * of a superseded operation is dropped; release ends a token's pending state when its work ends.
 */
package app.cancel

import java.util.concurrent.atomic.AtomicLong

internal class OperationState {
    private val generation = AtomicLong(0L)
    private val pending = mutableSetOf<PendingToken>()

    class PendingToken internal constructor(internal val generation: Long)

    fun begin(): PendingToken {
        val token = PendingToken(generation.incrementAndGet())
        synchronized(pending) { pending.add(token) }
        return token
    }

    fun dispatch(token: PendingToken, block: () -> Unit) {
        if (token.generation == generation.get()) {
            block()
        }
    }

    fun release(token: PendingToken) {
        synchronized(pending) { pending.remove(token) }
    }
}
