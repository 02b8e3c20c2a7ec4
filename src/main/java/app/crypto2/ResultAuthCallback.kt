/*
 * Bridges the SDK's AuthCallback to a single Kotlin lambda, so callers handle authentication
 * success and failure in one place. The lambda receives either Result.success(Unit) or a failure.
 */
package app.crypto2

import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.listener.AuthCallback

class ResultAuthCallback(@JvmField val callback: (Result<Unit>) -> Unit) : AuthCallback {
    override fun onSuccess() = callback(Result.success(Unit))
    /**
     * A failure is built by TmkTranslationSDK.normalizeError from the SDK's code, the fixed code
     * 2001102, a message decrypted at runtime from two byte arrays, and the original exception e.
     */
    override fun onError(code: Int, e: Exception) {
        callback(
            Result.failure(
                TmkTranslationSDK.normalizeError(
                    code,
                    2001102,
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(
                            -23, -115, -25, 49, -90, 53, -17, -62, -22, -126, -30, 56, -95, 40,
                            -17, -62, -57, -98, -11, 53, -17, 61, -21, -117, -54, -114, -27
                        ),
                        byteArrayOf(-90, -21, -127, 93, -49, 91, -118, -30)
                    ),
                    e
                )
            )
        )
    }
}
