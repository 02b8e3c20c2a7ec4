/*
 * Holds three telemetry names, each decrypted from byte arrays when the object is built, and
 * lets callers replace them through updateConfig. createTelemetry then passes the values to the
 * SDK. It reads whatever the fields hold at that moment, so call updateConfig first.
 */
package app.translation.session

import co.rendania.translation.TmkTranslationSDK
import app.crypto2.StringFogHolder
import app.telemetry.CastTelemetryContext
import app.telemetry.DiagnosisGuard

class TelemetryConfig {
    init {
        // Decrypted but not used
        StringFogHolder.Decryptor.decrypt(
            byteArrayOf(48, -106, -5, 81, -120, -114, 31, -83, 5),
            byteArrayOf(113, -15, -108, 35, -23, -35, 107, -52),
        )
    }

    /**
     * These fields are public vars, so callers can overwrite them directly, which skips
     * updateConfig's blank fallback.
     */
    var deviceType: String =
        StringFogHolder.Decryptor.decrypt(
            byteArrayOf(26, 44, 21, -74, 89, -5, -111),
            byteArrayOf(111, 66, 126, -40, 54, -116, -1, -5),
        )
    var modeName: String =
        StringFogHolder.Decryptor.decrypt(
            byteArrayOf(38, 16, -128, -127, 77, -38, -99),
            byteArrayOf(83, 126, -21, -17, 34, -83, -13, 10),
        )
    var transEngineName: String =
        StringFogHolder.Decryptor.decrypt(
            byteArrayOf(53, -115, -10, -68, 64, -16, -95),
            byteArrayOf(64, -29, -99, -46, 47, -121, -49, -46),
        )

    // Blank values fall back to the built-in defaults
    fun updateConfig(deviceInfo: String, engineName: String, uuid: String) {
        // ifBlank treats empty and whitespace-only input alike, so an argument of "  " also takes
        // the decrypted default.
        deviceType =
            deviceInfo.ifBlank {
                StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(14, 53, 74, -61, -117, 60, 63),
                    byteArrayOf(123, 91, 33, -83, -28, 75, 81, -34),
                )
            }
        modeName =
            engineName.ifBlank {
                StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(93, -112, 89, 58, 89, -16, -49),
                    byteArrayOf(40, -2, 50, 84, 54, -121, -95, -11),
                )
            }
        transEngineName =
            uuid.ifBlank {
                StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(-119, 33, -74, 98, 125, 18, -72),
                    byteArrayOf(-4, 79, -35, 12, 18, 101, -42, -62),
                )
            }
    }

    /**
     * Each call sends the current fields as the context's fields of the same name, as the engine
     * sets them in updateConfig(deviceInfo, engineName, uuid).
     */
    fun createTelemetry(): DiagnosisGuard {
        return TmkTranslationSDK.getOrCreateLingCastTelemetry(
            CastTelemetryContext(
                modeName = modeName,
                transEngineName = transEngineName,
                deviceType = deviceType,
            )
        )
    }
}
