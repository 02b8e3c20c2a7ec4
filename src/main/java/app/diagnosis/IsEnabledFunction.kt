/*
 * Exposes SdkDiagnosisManager.isEnabled as a zero-argument callable bound to one manager instance.
 * FunctionReferenceImpl receives arity 0, the receiver, the owning class, and a name and signature
 * that the companion decrypts, and invoke forwards to that receiver.
 */
package app.diagnosis

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

import app.crypto2.StringFogHolder

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SdkDiagnosisManager.isEnabled
class IsEnabledFunction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    SdkDiagnosisManager::class.java,
    NAMES[0],
    NAMES[1],
    0
), Function0<Any?> {
    override fun invoke(): Any? {
        // The cast throws if the receiver passed at construction is null or not a
        // SdkDiagnosisManager.
        return (this.receiver as SdkDiagnosisManager).isEnabled()
    }

    private companion object {
        /**
         * Each access reruns both decrypt calls. The constructor indexes it twice, so building one
         * instance performs four decryptions and keeps one string from each array.
         */
        val NAMES: Array<String>
            get() = arrayOf(
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(
                        95,
                        22,
                        -111,
                        -103,
                        47,
                        6,
                        -77,
                        -117,
                        82
                    ), byteArrayOf(54, 101, -44, -9, 78, 100, -33, -18)
                ), StringFogHolder.stringFog.decrypt(
                    byteArrayOf(
                        43,
                        -32,
                        -66,
                        17,
                        40,
                        122,
                        81,
                        83,
                        38,
                        -69,
                        -46,
                        37
                    ), byteArrayOf(66, -109, -5, 127, 73, 24, 61, 54)
                )
            )

    }
}
