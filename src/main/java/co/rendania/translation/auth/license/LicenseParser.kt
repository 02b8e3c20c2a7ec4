/*
 * Turns a license JSON document into a ParsedOfflineLicense holding language pairs, model ids, an
 * expiry time, an app id and a device id. Every JSON key, prefix, separator and code is produced
 * at call time by StringFogHolder.instance.decrypt from a pair of byte arrays, so both methods
 * fetch that instance first. parseLicense walks a top-level array of program objects. From each
 * program it takes a language pair out of its model id and collects its listed model ids, then
 * reads the scalar fields. normalizeCode rewrites each pair's codes before they are stored.
 */
package co.rendania.translation.auth.license

import com.google.gson.JsonParser
import fog.StringFogHolder
import java.time.Instant

object LicenseParser {
    @JvmStatic
    fun parseLicense(json: String): ParsedOfflineLicense {
        val fog = StringFogHolder.instance
        // Malformed JSON or a root that is not an object throws here, so a partial license is
        // never returned.
        val root = JsonParser.parseString(json).asJsonObject
        // An absent or blank expiry gives null. Any other value must be an ISO-8601 instant or
        // Instant.parse throws, and the result is kept as epoch seconds.
        val expiresAt = root.get(fog.decrypt(byteArrayOf(-89, 48, -24, -22, 90, 18, 88, -28, -93, 60), byteArrayOf(-62, 72, -104, -125, 40, 119, 43, -69)))?.asString?.takeIf { it.isNotBlank() }?.let { Instant.parse(it).epochSecond }
        // Linked sets drop duplicate pairs and model ids while keeping first-seen order.
        val pairs = linkedSetOf<OfflineLanguagePair>()
        val models = linkedSetOf<String>()

        // Without the program array both sets stay empty. Each element must be a JSON object or
        // asJsonObject throws.
        root.getAsJsonArray(fog.decrypt(byteArrayOf(-116, -40, -58, 80, -26, -79, 56, 39, -116, -40, -58, 102, -31, -66, 50, 58, -116, -59), byteArrayOf(-23, -74, -78, 57, -110, -35, 93, 74)))?.forEach { programValue ->
            val program = programValue.asJsonObject
            program.get(fog.decrypt(byteArrayOf(111, 39, -111, 89, 17, -109, -21, -31), byteArrayOf(28, 68, -2, 41, 116, -52, -126, -123)))?.asString?.let { modelId ->
                // A language pair is encoded as <prefix><source><separator><target>
                val prefix = fog.decrypt(byteArrayOf(52, -37, -36, -62, -15, -71, -85, -96, 105), byteArrayOf(71, -23, -81, -99, -127, -40, -62, -46))
                if (modelId.startsWith(prefix)) {
                    // With prefix P and separator S, the id "PaSb" splits into "a" and "b". An id
                    // with no separator, or with more than one, gives a part count other than two
                    // and is skipped silently.
                    val parts = modelId.removePrefix(prefix).split(fog.decrypt(byteArrayOf(42), byteArrayOf(4, -23, 23, -20, -40, 86, -101, -67)))
                    if (parts.size == 2) pairs += OfflineLanguagePair(normalizeCode(parts[0]), normalizeCode(parts[1]))
                }
            }
            // Blank entries are ignored and repeated ids collapse in the set.
            program.getAsJsonArray(fog.decrypt(byteArrayOf(72, 100, 56, 34, 69, 63, 18, 121, 126, 103, 52, 42, 85, 55, 40, 116, 69, 121), byteArrayOf(33, 10, 91, 78, 48, 91, 119, 29)))?.forEach { modelId ->
                modelId.asString?.takeIf { it.isNotBlank() }?.let { models += it }
            }
        }

        val appId = root.get(fog.decrypt(byteArrayOf(7, 60, -39, -3, 80, -122, -53, -102, 4, 55, -47, -3, 99, -81, -52, -99, 25, 58, -46, -10), byteArrayOf(106, 83, -67, -104, 60, -39, -87, -17)))?.asString?.takeIf { it.isNotBlank() }
        // The second key is read only when the first is absent or blank, so a nonblank first value
        // always wins.
        val deviceId = root.get(fog.decrypt(byteArrayOf(78, -108, -66, -62, 67, 67, -52, 24, 75, -103), byteArrayOf(34, -3, -35, -89, 45, 48, -87, 71)))?.asString?.takeIf { it.isNotBlank() }
            ?: root.get(fog.decrypt(byteArrayOf(42, 3, 50, -61, -88, -73, 63, 42, 34), byteArrayOf(70, 106, 81, -90, -58, -60, 90, 99)))?.asString?.takeIf { it.isNotBlank() }
        return ParsedOfflineLicense(pairs, models, expiresAt, appId, deviceId)
    }

    @JvmStatic
    fun normalizeCode(raw: String): String {
        val fog = StringFogHolder.instance
        // Branches are tried in order, and each one decrypts its comparison string. A code that
        // matches none passes through unchanged.
        return when (raw) {
            fog.decrypt(byteArrayOf(-33, -29), byteArrayOf(-69, -122, 54, -41, -112, -58, 121, -51)) -> fog.decrypt(byteArrayOf(82, -91, 124, 72, -92), byteArrayOf(54, -64, 81, 12, -31, 89, 71, -81))
            fog.decrypt(byteArrayOf(55, -86), byteArrayOf(82, -60, -89, 49, 121, -1, 95, 34)) -> fog.decrypt(byteArrayOf(-126, 102, 14, 3, 20), byteArrayOf(-25, 8, 35, 86, 71, 95, 34, -14))
            fog.decrypt(byteArrayOf(-27, -27), byteArrayOf(-128, -106, -73, -111, -38, 126, 78, -57)) -> fog.decrypt(byteArrayOf(49, 107, 52, 47, 86), byteArrayOf(84, 24, 25, 106, 5, -78, -34, -126))
            fog.decrypt(byteArrayOf(70, -55), byteArrayOf(32, -69, 56, 78, -66, -33, -24, -118)) -> fog.decrypt(byteArrayOf(-128, 37, 70, -88, 120), byteArrayOf(-26, 87, 107, -18, 42, 17, -6, -85))
            fog.decrypt(byteArrayOf(57, -16), byteArrayOf(80, -124, -10, -112, 108, -6, 116, 69)) -> fog.decrypt(byteArrayOf(-51, -36, -48, 65, -104), byteArrayOf(-92, -88, -3, 8, -52, -61, 77, 34))
            fog.decrypt(byteArrayOf(118, -118), byteArrayOf(28, -21, 42, -50, 73, 94, -53, 3)) -> fog.decrypt(byteArrayOf(-18, 74, -20, 50, -32), byteArrayOf(-124, 43, -63, 120, -80, -127, 92, -53))
            fog.decrypt(byteArrayOf(70, 106), byteArrayOf(45, 5, -99, -90, -127, -52, -127, -49)) -> fog.decrypt(byteArrayOf(126, -93, -3, 49, -37), byteArrayOf(21, -52, -48, 122, -119, 18, 8, -49))
            fog.decrypt(byteArrayOf(-47, -43), byteArrayOf(-85, -67, 78, 80, 92, -39, 65, 119)) -> fog.decrypt(byteArrayOf(-109, 78, 83, 35, 80), byteArrayOf(-23, 38, 126, 96, 30, 33, 24, -52))
            else -> raw
        }
    }
}
