/*
 * Exposes SdkDiagnosisManager.agoraRtcLogFile as a callable with no parameters, bound to the
 * manager instance passed in. The superclass constructor stores that receiver along with the
 * owning class, arity 0, and a name and signature string produced by the companion's decrypt
 * calls. Calling invoke later reads the stored receiver back and returns whatever agoraRtcLogFile
 * returns, typed only as Any?.
 */
package app.diagnosis

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

import app.crypto2.StringFogHolder

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SdkDiagnosisManager.agoraRtcLogFile
class AgoraRtcLogFileFunction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    SdkDiagnosisManager::class.java,
    NAMES[0],
    NAMES[1],
    0
), Function0<Any?> {
    /**
     * Returns Any? rather than a concrete type, so callers must cast the result themselves.
     */
    override fun invoke(): Any? {
        // The receiver is cast at call time, not at construction, so a wrong or null receiver only
        // surfaces when invoke runs.
        return (this.receiver as SdkDiagnosisManager).agoraRtcLogFile()
    }

    private companion object {
        /**
         * Index 0 serves as the reference name and index 1 as its signature. Each is decrypted
         * from a data array and a key array, and because the getter recomputes on every read, one
         * construction decrypts four times.
         */
        val NAMES: Array<String>
            get() = arrayOf(
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(
                        101,
                        75,
                        16,
                        99,
                        116,
                        80,
                        66,
                        -120,
                        72,
                        67,
                        24,
                        87,
                        124,
                        110,
                        83
                    ), byteArrayOf(4, 44, 127, 17, 21, 2, 54, -21)
                ), StringFogHolder.stringFog.decrypt(
                    byteArrayOf(
                        18,
                        -117,
                        1,
                        56,
                        -7,
                        50,
                        -13,
                        -49,
                        63,
                        -125,
                        9,
                        12,
                        -15,
                        12,
                        -30,
                        -124,
                        90,
                        -96,
                        4,
                        43,
                        -18,
                        1,
                        -88,
                        -59,
                        28,
                        -61,
                        40,
                        35,
                        -12,
                        5,
                        -68
                    ), byteArrayOf(115, -20, 110, 74, -104, 96, -121, -84)
                )
            )

    }
}
