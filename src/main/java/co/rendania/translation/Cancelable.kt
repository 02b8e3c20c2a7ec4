/*
 * Handle returned by the SDK's asynchronous calls: cancel suppresses the pending callback.
 */
package co.rendania.translation

interface Cancelable {
    fun cancel()

    fun isCanceled(): Boolean
}
