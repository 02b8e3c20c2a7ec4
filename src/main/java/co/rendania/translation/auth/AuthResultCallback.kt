/*
 * Wraps the online auth Result in a function value. When called, it passes that result, with the
 * fixed deadline and poll interval, to the owner's verifyOfflineLicense for the same Flight.
 */
package co.rendania.translation.auth

internal class AuthResultCallback(
    private val owner: AuthVerifier,
    private val deadlineMs: Long,
    private val intervalMs: Long,
    private val callback: AuthVerifier.Flight
) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        owner.verifyOfflineLicense(
            deadline = deadlineMs,
            pollIntervalMs = intervalMs,
            callback = callback,
            onlineResult = result
        )
    }
}
