/*
 * Forwards a delay in milliseconds to AppLogger.writer.awaitIdle, returning its result.
 */
package app.cleanup

import app.logging.AppLogger

class DelayedCallRef(private val receiver: AppLogger) { operator fun invoke(delayMs: Long): kotlin.Any? = AppLogger.writer.awaitIdle(delayMs) }
