/*
 * Forwards a timeout in milliseconds to AppLogger.writer.awaitIdle, returning its result.
 */
package app.cleanup

import app.logging.AppLogger

class AwaitIdleRef(private val receiver: AppLogger) { operator fun invoke(timeoutMs: Long): kotlin.Any? = AppLogger.writer.awaitIdle(timeoutMs) }
