/*
 * Waits up to 500 ms for the log writer's pending writes, only off the main thread; a throwing
 * thread check counts as main, and errors while waiting are ignored.
 */
package app.cleanup

import app.logging.AppLogger

object PendingLogWrites { @JvmStatic fun await() { val mainThreadCheck = MainThreadCheck(this); val awaitIdle = AwaitIdleRef(AppLogger); val onMainThread = try { mainThreadCheck() } catch (t: Throwable) { true }; if (!onMainThread) { try { awaitIdle(500L) } catch (t: Throwable) { } } } }
