/*
 * Exposes SdkDiagnosisManager.agoraRtmLogFile as a zero-argument callable tied to a specific
 * manager instance. Construction passes FunctionReferenceImpl arity 0, the receiver, the owning
 * class, and two strings decrypted by the companion, which become the reference's name and
 * signature. Invoking the object casts the stored receiver back to the manager and returns the
 * result of agoraRtmLogFile unchanged.
 */
package app.diagnosis

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

import app.crypto2.StringFogHolder

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SdkDiagnosisManager.agoraRtmLogFile
class AgoraRtmLogFileFunction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    SdkDiagnosisManager::class.java,
    NAMES[0],
    NAMES[1],
    0
), Function0<Any?> {
    /**
     * Declares no parameters, consistent with the arity of 0 given to the superclass. The result
     * is returned as Any?.
     */
    override fun invoke(): Any? {
        // Uses the receiver kept by the superclass. Nothing is checked earlier, so a receiver of
        // another type, or null, makes this cast throw here.
        return (this.receiver as SdkDiagnosisManager).agoraRtmLogFile()
    }

    private companion object {
        /**
         * A getter rather than a stored value, so every read builds a fresh array and decrypts
         * both entries again. NAMES[0] and NAMES[1] in the constructor therefore cost two
         * decryptions each, four in total.
         */
        val NAMES: Array<String>
            get() = arrayOf(
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(
                        16,
                        -23,
                        58,
                        54,
                        68,
                        -70,
                        77,
                        -50,
                        61,
                        -31,
                        50,
                        2,
                        76,
                        -124,
                        92
                    ), byteArrayOf(113, -114, 85, 68, 37, -24, 57, -93)
                ), StringFogHolder.stringFog.decrypt(
                    byteArrayOf(
                        74,
                        32,
                        -116,
                        -85,
                        77,
                        -105,
                        -114,
                        -79,
                        103,
                        40,
                        -124,
                        -97,
                        69,
                        -87,
                        -97,
                        -12,
                        2,
                        11,
                        -119,
                        -72,
                        90,
                        -92,
                        -43,
                        -75,
                        68,
                        104,
                        -91,
                        -80,
                        64,
                        -96,
                        -63
                    ), byteArrayOf(43, 71, -29, -39, 44, -59, -6, -36)
                )
            )

    }
}
