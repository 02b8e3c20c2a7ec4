/*
 * Receives the outcome of an auth verification or token request: onSuccess, or onError with an
 * SDK error code and the failure.
 */
package co.rendania.translation.listener

interface AuthCallback {
    fun onSuccess()

    fun onError(code: Int, e: Exception)
}
