/*
 * Pairs an offline ASR session with its result callback and closes the session at most once.
 */
package util2

import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.AsrResultCallback
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

class AsrSessionHandle(
    @JvmField val session: TmkOfflineSdk.AsrSession,
    @JvmField val callback: AsrResultCallback
) : Closeable {
    @JvmField
    val closed = AtomicBoolean(false)

    override fun close() {
        // compareAndSet lets only the first close call, from any thread, reach session.close.
        if (closed.compareAndSet(false, true)) {
            try {
                session.close()
            } catch (e: Exception) {
                // Errors while closing the session are ignored.
            }
        }
    }
}
