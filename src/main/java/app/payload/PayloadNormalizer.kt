/*
 * Normalizes a decoded message JSONObject in place and returns the same object. normalize first
 * maps one field's value through ALIASES, then fills fields that are missing or JSON null from
 * fallback fields, both at the top level and inside an optional nested object held as rtm.
 * copyField does three of those fills and converts numeric results with toIntegerString, so each
 * of those fields ends up either absent or a string. Every key name comes from decrypt when it is
 * needed, and ALIASES is built once when the object initializes. Values that cannot be converted
 * raise MessageParseException, and edits made before the failure stay in the object.
 */
package app.payload

import app.crypto2.StringFogHolder
import java.math.BigDecimal
import org.json.JSONObject

/**
 * Stateless apart from ALIASES, so its calls can run on any thread, provided callers do not share
 * one JSONObject between threads.
 */
object PayloadNormalizer {
    @JvmStatic
    fun normalize(json: JSONObject): JSONObject {
        // The value read here is only used as a key into ALIASES, so a value with no entry leaves
        // the message unchanged at this step.
        val param = json.optString(decrypt(
            byteArrayOf(46, -42, 102, -76, 45),
            byteArrayOf(75, -96, 3, -38, 89, -74, -125, -62)
        ))
        // The canonical value goes into the field named by the second decrypt call and replaces
        // whatever that field held.
        ALIASES[param]?.let { canonical ->
            json.put(decrypt(
                byteArrayOf(-75, -71, 119, 18, 90),
                byteArrayOf(-48, -49, 18, 124, 46, 15, -11, 102)
            ), canonical)
        }

        val keyKeyCh = decrypt(
            byteArrayOf(9, -126, 24, 42, -120, -75, 119, 6),
            byteArrayOf(125, -16, 121, 73, -19, -22, 30, 98)
        )
        val keyTopic = decrypt(
            byteArrayOf(52, 115, -10, -29, -52, 52, 66),
            byteArrayOf(64, 1, -105, -128, -87, 125, 38, 32)
        )
        // An existing non-null value always wins; the fallback is copied only when the target is
        // absent or JSON null, and its value is not converted in any way.
        if (!json.has(keyKeyCh) || json.isNull(keyKeyCh)) {
            if (json.has(keyTopic) && !json.isNull(keyTopic)) {
                json.put(keyKeyCh, json.get(keyTopic))
            }
        }

        // optJSONObject yields null when the field is missing or is not an object, so the whole
        // nested block is skipped in that case.
        json.optJSONObject(decrypt(
            byteArrayOf(88, 38, 126, 99),
            byteArrayOf(60, 71, 10, 2, 9, -123, -67, -36)
        ))?.let { rtm ->
            val keyChVer = decrypt(
                byteArrayOf(-36, -74, -58, 15),
                byteArrayOf(-73, -33, -88, 107, -39, -95, -1, 78)
            )
            val keyPrevVer = decrypt(
                byteArrayOf(51, 92, -33, 92),
                byteArrayOf(88, 53, -79, 56, 72, 17, -68, -12)
            )
            // Fills a top-level field from the nested object, which is why this step has to run
            // inside the block where rtm is known to exist.
            if (!json.has(keyChVer) || json.isNull(keyChVer)) {
                if (rtm.has(keyPrevVer) && !rtm.isNull(keyPrevVer)) {
                    json.put(keyChVer, rtm.get(keyPrevVer))
                }
            }

            val keyRtmCh = decrypt(
                byteArrayOf(30, 106, -120, 86, -107, 81, -7, -110, 26, 125, -103, 79),
                byteArrayOf(110, 24, -31, 59, -12, 35, -128, -51)
            )
            val keyPrevCh = decrypt(
                byteArrayOf(75, -11, -92, 1, 40, 72, -48, -65, 94, -1, -71),
                byteArrayOf(59, -121, -51, 108, 73, 58, -87, -21)
            )
            // Same fill-if-missing rule as above, applied entirely inside rtm.
            if (!rtm.has(keyRtmCh) || rtm.isNull(keyRtmCh)) {
                if (rtm.has(keyPrevCh) && !rtm.isNull(keyPrevCh)) {
                    rtm.put(keyRtmCh, rtm.get(keyPrevCh))
                }
            }

            val keyRtmKeyCh = decrypt(
                byteArrayOf(32, -119, -123, 69, -64, 50),
                byteArrayOf(73, -6, -38, 32, -82, 86, 6, 9)
            )
            val keyRtmTopic = decrypt(
                byteArrayOf(104, 96, 69, -126, -6),
                byteArrayOf(1, 19, 0, -20, -98, 14, -92, 68)
            )
            // A non-null value under keyRtmKeyCh is kept even when keyRtmTopic holds something
            // different.
            if (!rtm.has(keyRtmKeyCh) || rtm.isNull(keyRtmKeyCh)) {
                if (rtm.has(keyRtmTopic) && !rtm.isNull(keyRtmTopic)) {
                    rtm.put(keyRtmKeyCh, rtm.get(keyRtmTopic))
                }
            }

            // From here on, each call names the canonical key first and its alias second, and it
            // can throw, which leaves any earlier edits in place.
            copyField(rtm, decrypt(
                byteArrayOf(-67, -51, 53, 114, 22, -95, 10, -9, -89, -52),
                byteArrayOf(-50, -88, 70, 1, 127, -50, 100, -88)
            ), decrypt(
                byteArrayOf(7, -40, 101, 36, -73, -7, 55, -93, 16),
                byteArrayOf(116, -67, 22, 87, -34, -106, 89, -22)
            ))

            copyField(rtm, decrypt(
                byteArrayOf(-17, 110, -55, -83, 52, -120, -17, 43),
                byteArrayOf(-116, 6, -68, -61, 95, -41, -122, 79)
            ), decrypt(
                byteArrayOf(-124, 27, 83, 63, 111, 102, -127),
                byteArrayOf(-25, 115, 38, 81, 4, 47, -27, 23)
            ))

            copyField(rtm, decrypt(
                byteArrayOf(13, -39, -45, 71, -51, 95, -90, -32, 11),
                byteArrayOf(111, -84, -79, 37, -95, 58, -7, -119)
            ), decrypt(
                byteArrayOf(-38, 40, 89, 26, -63, 105, 109, 95),
                byteArrayOf(-72, 93, 59, 120, -83, 12, 36, 59)
            ))
        }
        return json
    }

    // Fills the canonical field from its alias and turns numeric values into integer strings.
    @JvmStatic
    fun copyField(json: JSONObject, canonical: String, alias: String) {
        // Fills the canonical field from the alias first, so the type check below applies equally
        // to values that came from either key.
        if (!json.has(canonical) || json.isNull(canonical)) {
            if (json.has(alias) && !json.isNull(alias)) json.put(canonical, json.get(alias))
        }
        // When neither key holds a value, the field is left alone without raising any error.
        if (!json.has(canonical) || json.isNull(canonical)) return
        val v = json.get(canonical)
        // For example, 42 becomes "42", 7.0 becomes "7", an existing string is kept as it is, and
        // a boolean or nested object throws.
        when (v) {
            is String -> return
            is Number -> json.put(canonical, toIntegerString(v, canonical))
            else -> throw MessageParseException("RTM $canonical must be string or integer")
        }
    }

    @JvmStatic
    fun toIntegerString(n: Number, canonical: String): String {
        // n.toString() is parsed into a BigDecimal; text it cannot parse, such as NaN or Infinity
        // from a Double, is reported as the same parse error.
        val bd = runCatching { BigDecimal(n.toString()) }.getOrElse {
            throw MessageParseException("RTM $canonical is not a safe integer")
        }
        // toIntegerString rejects any fractional part: 3.0 gives "3", 1.0E20 gives
        // "100000000000000000000", and 3.5 throws.
        return try { bd.toBigIntegerExact().toString() } catch (e: ArithmeticException) {
            throw MessageParseException("RTM $canonical is not a safe integer")
        }
    }

    /**
     * Every key name in this object goes through this call, so ALIASES and each normalize call
     * depend on StringFogHolder.impl already being available.
     */
    private fun decrypt(data: ByteArray, key: ByteArray): String =
        StringFogHolder.impl.decrypt(data, key)

    // Lookup table applied by normalize
    private val ALIASES = mapOf(
        decrypt(
            byteArrayOf(24, 41, 87, 45, -9, -100, 80, 32, 9, 8, 70, 38, -31, -109, 89, 0, 3, 15, 83, 59, -16),
            byteArrayOf(108, 91, 54, 67, -124, -16, 49, 84)
        ) to decrypt(
            byteArrayOf(64, 102, 32, 29, 92, 115, -65, -32, 81, 75, 50, 3, 74, 122, -67, -4, 107, 96, 46, 44, 91, 122, -90, -32),
            byteArrayOf(52, 20, 65, 115, 47, 31, -34, -108)
        ),
        decrypt(
            byteArrayOf(-66, -1, -65, 90, -76, -16, 15, 30, -81, -34, -82, 81, -94, -1, 6, 62, -91, -34, -82, 81, -94, -1, 6),
            byteArrayOf(-54, -115, -34, 52, -57, -100, 110, 106)
        ) to decrypt(
            byteArrayOf(119, 47, -11, 113, -67, 36, 57, 99, 102, 2, -25, 111, -85, 45, 59, 127, 92, 41, -5, 64, -67, 56, 61, 114, 96, 53),
            byteArrayOf(3, 93, -108, 31, -50, 72, 88, 23)
        ),
        decrypt(
            byteArrayOf(-4, -101, 17, 1, 40, -22, -63, -111, -25, -111, 28, 40, 46, -19, -60, -112, -4, -101),
            byteArrayOf(-114, -2, 114, 110, 79, -124, -88, -27)
        ) to decrypt(
            byteArrayOf(0, 73, 9, -7, -118, 113, 67, 46, 27, 67, 4, -55, -117, 126, 67, 54, 7, 94, 15),
            byteArrayOf(114, 44, 106, -106, -19, 31, 42, 90)
        ),
        decrypt(
            byteArrayOf(-12, 123, -106, -2, -39, -37, -76, -59, -31, 108, -114, -3, -63, -37, -71, -62),
            byteArrayOf(-128, 15, -27, -82, -75, -70, -51, -89)
        ) to decrypt(
            byteArrayOf(-15, 46, -100, -60, 92, -61, -42, -123, -25, 59, -116, -16, 115, -36, -61, -99, -15, 63),
            byteArrayOf(-123, 90, -17, -101, 44, -81, -73, -4)
        ),
        decrypt(
            byteArrayOf(55, -66, -14, 81, 8, -15, 123, -54, 49),
            byteArrayOf(85, -53, -112, 51, 100, -108, 62, -92)
        ) to decrypt(
            byteArrayOf(121, -18, -12, 63, -38, 53, 17, -127, 117, -1),
            byteArrayOf(27, -101, -106, 93, -74, 80, 78, -28)
        )
    )

}
