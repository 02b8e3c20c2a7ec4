/*
 * Same bridge as ResultAuthCallback from AuthCallback to a Result<Unit> lambda. onSuccess yields
 * Result.success(Unit) and onError yields a failure.
 */
package app.crypto2

import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.listener.AuthCallback

class ResultAuthCallbackAlt(@JvmField val callback: (Result<Unit>) -> Unit) : AuthCallback {
    override fun onSuccess() = callback(Result.success(Unit))
    /**
     * Only the encrypted message bytes differ from ResultAuthCallback. The SDK code, the fixed
     * code 2001102 and exception e are normalized the same way.
     */
    override fun onError(code: Int, e: Exception) {
        callback(
            Result.failure(
                TmkTranslationSDK.normalizeError(
                    code,
                    2001102,
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(
                            81, 12, 38, 12, -46, -72, 115, 17, 115, 24, 38,
                            13, -40, -72, 39, 30, 113, 16, 62, 1, -45
                        ),
                        byteArrayOf(16, 121, 82, 100, -73, -42, 7, 120)
                    ),
                    e
                )
            )
        )
    }
}
