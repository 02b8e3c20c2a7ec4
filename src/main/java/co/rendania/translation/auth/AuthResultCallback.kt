/*
 * Wraps the online auth Result in a function value. When called, it passes that result, with the
 * request's generation and id, to the owner's verifyOfflineLicense for the same Flight.
 */
package co.rendania.translation.auth

internal class AuthResultCallback(
    private val owner: AuthVerifier,
    private val requestGeneration: Long,
    private val requestId: Long,
    private val callback: AuthVerifier.Flight
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        owner.verifyOfflineLicense(
            requestGeneration = requestGeneration,
            requestId = requestId,
            flight = callback,
            onlineResult = result
        )
    }
}
