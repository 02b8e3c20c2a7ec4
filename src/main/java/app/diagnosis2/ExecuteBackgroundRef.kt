/*
 * Turns AppLogger's writer.executeBackground into a function value that passes each callback on to the given
 * logger.
 */
package app.diagnosis2

import app.logging.AppLogger

class ExecuteBackgroundRef(private val receiver: AppLogger) : (() -> Unit) -> Unit {
	override fun invoke(callback: () -> Unit) = receiver.writer.executeBackground(callback)
}
