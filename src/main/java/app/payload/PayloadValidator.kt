/*
 * Checks the shape of a JSON payload before it is used. Call requireType first to get the type
 * string, then pass that type and the same payload to validatePayload. Both methods signal a bad
 * payload by throwing SessionArgumentException and return nothing else.
 */
package app.payload

import app.crypto2.StringFogHolder
import app.message.PayloadTypes
import org.json.JSONObject

/** Payload shape checks. */
object PayloadValidator {

    @JvmStatic
    fun requireType(payload: JSONObject): String {
        val fog = StringFogHolder.IMPL
        // opt yields null for a missing key, and any non-String value such as the number 5 also
        // fails the check below, so no value is coerced to text.
        val value = payload.opt(fog.decrypt(byteArrayOf(), byteArrayOf(61, 38, 17, -10, -29, -7, -113, -110)))
        if (value is String && value.isNotBlank()) {
            return value
        }
        // Both missing and blank values end here, so the caller cannot tell them apart.
        throw SessionArgumentException(
            fog.decrypt(
                byteArrayOf(
                    46, 11, 126, -110, -83, 113, -78, -74, 16, 48, 67, -41, -24, 109, -95, -94,
                    9, 54, 65, -41, -69, 63, -86, -68, 18, 114, 81, -34, -87, 113, -81, -13,
                    15, 43, 65, -37, -90, 120, -28, -74, 10, 58, 93, -58
                ),
                byteArrayOf(124, 95, 51, -78, -56, 31, -60, -45)
            )
        )
    }

    @JvmStatic
    fun validatePayload(type: String, payload: JSONObject) {
        val fog = StringFogHolder.IMPL
        // Only object payload types, DATA and BUBBLE need a nested object, and any other type
        // passes without checks.
        if (PayloadTypes.isObjectPayloadType(type) || type == PayloadTypes.DATA.type || type == PayloadTypes.BUBBLE.type) {
            // A missing key and a non-object value such as a string both make the safe cast return
            // null, which throws.
            val data = payload.opt(fog.decrypt(byteArrayOf(), byteArrayOf(112, -121, -89, 64, -80, 22, 31, 90))) as? JSONObject
                ?: throw SessionArgumentException("$type payload requires object data")
            if (type == PayloadTypes.BUBBLE.type) {
                // optString gives an empty string for a missing key, so a missing id and a
                // whitespace-only id are both rejected by isBlank.
                val bubbleId = data.optString(fog.decrypt(byteArrayOf(), byteArrayOf(-110, 29, -77, -124, -71, -71, 23, 45)))
                if (bubbleId.isBlank()) {
                    throw SessionArgumentException("$type payload requires bubble_id")
                }
            }
        }
    }
}
