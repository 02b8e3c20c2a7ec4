/*
 * Flushes the log writer with a 500 ms delay only off the main thread; a throwing thread check
 * counts as main, and flush errors are ignored.
 */
package app.cleanup

import app.logging.AppLogger

object CacheCleaner { @JvmStatic fun runCleanup() { val mainThreadCheck = MainThreadCheck(this); val delayedCall = DelayedCallRef(AppLogger); val onMainThread = try { mainThreadCheck() } catch (t: Throwable) { true }; if (!onMainThread) { try { delayedCall(500L) } catch (t: Throwable) { } } } }
