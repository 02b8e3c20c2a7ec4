/*
 * Tracks one-shot cancellation and runs a registered cleanup action once cancel has happened,
 * whether cancel is called before or after the action is registered.
 */
package app.cancel

import co.rendania.translation.Cancelable
import java.util.concurrent.atomic.AtomicBoolean

class CancelableCallback : Cancelable {
    internal val canceled = AtomicBoolean(false)
    @Volatile
    private var cancelAction: (() -> Unit)? = null
    private val lock = Any()

    override fun cancel() {
        // Only the first call to cancel gets past this point, so later calls never run the action
        // again.
        if (!canceled.compareAndSet(false, true)) {
            return
        }
        val action = synchronized(lock) { cancelAction }
        action?.invoke()
    }

    override fun isCanceled(): Boolean = canceled.get()

    fun registerCancelAction(action: () -> Unit) {
        // Reading the flag under the same lock that cancel uses to read the action means the
        // action runs once: either cancel finds it stored, or this call sees the flag already set
        // and runs it here; a later registration replaces an earlier one.
        val shouldCancel = synchronized(lock) {
            if (canceled.get()) {
                true
            } else {
                cancelAction = action
                false
            }
        }
        if (shouldCancel) {
            action.invoke()
        }
    }
}
