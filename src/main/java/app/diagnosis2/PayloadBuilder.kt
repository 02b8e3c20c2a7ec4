/*
 * Builds diagnostic event strings as JSON for the translation flow, plus a short text for an
 * authorization state. Each builder fills an insertion-ordered map whose keys are decrypted at
 * call time by StringFogHolder.Decryptor.decrypt from a data array and a key array. The map then
 * goes to JsonEncoder.serializeEvent with a label from TranslationLabels that marks the event
 * type. The builders share no state, so they can be called in any order.
 */
package app.diagnosis2

import android.os.Build
import co.rendania.translation.auth.AuthResult
import app.crypto2.StringFogHolder

/**
 * 包体构造器
 */
object PayloadBuilder {
    /**
     * 构建设备包体
     */
    @JvmStatic
    fun buildDevicePayload(
        firstValue: String,
        secondValue: String?,
        thirdValue: String?,
        fourthValue: String?,
        fifthValue: String?,
        sixthValue: String?,
        seventhValue: String?,
        eighthValue: String?,
        flag: Boolean,
        ninthValue: String?,
        tenthValue: String?
    ): String {
        // linkedMapOf keeps insertion order, so the encoder receives the entries in the order
        // listed. Every key is always present, even when its value is null. If all nullable
        // arguments are null, the map still holds 12 entries: eleven from the parameters and one
        // for Build.MODEL, which comes from the running device rather than from the caller.
        val fields = linkedMapOf<String, Any?>(
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-5, 7, 87, -80, -99, -5, 5, -68, -31, 12, 82),
                byteArrayOf(-120, 99, 60, -17, -21, -98, 119, -49),
            ) to firstValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(79, 66, -91, -79, -99, -15, -5, -105, 79, 66, -89),
                byteArrayOf(42, 44, -45, -40, -17, -98, -107, -6),
            ) to secondValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(46, 121, 124, 1, 124, 3, 22, 70),
                byteArrayOf(76, 24, 15, 100, 35, 118, 100, 42),
            ) to thirdValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(85, 98, 15, -39, 95, 52),
                byteArrayOf(52, 18, 127, -122, 54, 80, 58, 123),
            ) to fourthValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(55, -105, -61, 82, -92, 0, -112, 67, 51, -109),
                byteArrayOf(86, -25, -77, 13, -41, 101, -13, 49),
            ) to fifthValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-23, -85, 104, 95, 108, -13, -41, -31, -7),
                byteArrayOf(-99, -50, 6, 62, 2, -121, -120, -120),
            ) to sixthValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(114, 77, 40, 87, 42, 37, 41, 99, 72, 64, 47, 87, 42, 20, 33, 107),
                byteArrayOf(23, 53, 92, 50, 88, 75, 72, 15),
            ) to seventhValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-123, -48, 39, -123, 127, 12, -121, 46, -123, -38),
                byteArrayOf(-20, -66, 84, -15, 30, 96, -21, 113),
            ) to eighthValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(47, 54, -56, 126, 40, -100, -47, 31, 56, 0, -52, 119, 39, -111, -50, 19, 47),
                byteArrayOf(75, 95, -87, 25, 70, -13, -94, 118),
            ) to flag,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-103, 114, 103, 113, 107, -125, 61, 35, -125, 110, 99, 99),
                byteArrayOf(-9, 23, 19, 6, 4, -15, 86, 124),
            ) to ninthValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(81, 47, 37, 81, -82, 91, 24, -41, 90, 46, 54, 84),
                byteArrayOf(53, 74, 83, 56, -51, 62, 71, -70),
            ) to Build.MODEL,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(25, -24, -82, 90, -53, 112, -80, -90, 25, -11),
                byteArrayOf(118, -101, -15, 44, -82, 2, -61, -49),
            ) to tenthValue,
        )

        // The label picks the event type, and the result is whatever serializeEvent produces from
        // that label and the ordered map.
        return JsonEncoder.serializeEvent(
            TranslationLabels.devicePayloadLabel,
            fields
        )
    }

    /**
     * 构建简要包体
     */
    @JvmStatic
    fun buildShortPayload(
        value: String,
        longValue: Long?,
        optionalValue: String?
    ): String {
        // The map starts with two fixed entries, and the key for longValue stays in the map even
        // when longValue is null.
        val fields = linkedMapOf<String, Any?>(
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(116, -125, 47, -34, 2, -43),
                byteArrayOf(7, -9, 78, -86, 119, -90, 77, -89),
            ) to value,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(31, 32, -48, -114, -47, -8, 108, 59, 23, 63),
                byteArrayOf(122, 76, -79, -2, -94, -99, 8, 100),
            ) to longValue,
        )

        // The third entry is added only when optionalValue is non-null. A null value therefore
        // drops the key entirely instead of storing it as null, so the map has 2 entries for null
        // and 3 otherwise.
        optionalValue?.let {
            // A key not already in a linked map is appended at the end, so this entry follows the
            // two fixed ones.
            fields.put(
                StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(14, -89, 53, -82, -51, 19),
                    byteArrayOf(106, -62, 65, -49, -92, 127, 55, 72),
                ),
                optionalValue)
        }

        // This uses the short-event label, so these events are told apart from the device and
        // detailed events.
        return JsonEncoder.serializeEvent(
            TranslationLabels.shortPayloadLabel,
            fields
        )
    }

    /**
     * 构建详细包体
     */
    @JvmStatic
    fun buildDetailedPayload(
        firstValue: String,
        secondValue: String?,
        thirdValue: String?,
        fourthValue: String?,
        fifthValue: String?,
        number: Int?,
        firstList: List<String>,
        secondList: List<String>,
        firstLong: Long?,
        secondLong: Long?
    ): String {
        // The map has eight fixed entries, with nullable values kept under their keys. Both lists
        // are stored as List objects and left for the encoder to render. An empty list still
        // creates its entry.
        val fields = linkedMapOf<String, Any?>(
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(83, 53, -99, 58, 36, 17),
                byteArrayOf(32, 90, -24, 72, 71, 116, -66, -54),
            ) to firstValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(20, -92, 117, 37, -24, 127, 46, 121, 4, -71),
                byteArrayOf(97, -41, 16, 87, -73, 11, 65, 18),
            ) to secondValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(80, -74, -107, -11, 101, 86, 31, 11, 87),
                byteArrayOf(51, -38, -4, -112, 11, 34, 64, 98),
            ) to thirdValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(90, 54, -5, 109, 0, 51, -109, -111, 74),
                byteArrayOf(46, 83, -107, 12, 110, 71, -52, -8),
            ) to fourthValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(39, 79, 98, -97, -126, -111, 61),
                byteArrayOf(82, 60, 7, -19, -35, -8, 89, 0),
            ) to fifthValue,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(60, -5, 23, -38, 123, 69, -105, -10, 42),
                byteArrayOf(78, -98, 112, -77, 20, 43, -56, -97),
            ) to number,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(121, 6, -125, 6, 79),
                byteArrayOf(11, 105, -17, 99, 60, -45, 27, -64),
            ) to firstList,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-49, -96, -46, 66, 57, 61),
                byteArrayOf(-68, -61, -67, 50, 92, 78, 4, 91),
            ) to secondList,
        )

        // firstLong is appended only when non-null. This check runs before the secondLong check,
        // so when both are present, firstLong's key comes first.
        firstLong?.let {
            // Worked example: firstLong = 7 and secondLong = null give 9 entries, with this key
            // last.
            fields.put(
                StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(82, -38, -84, -82, -69, -52, -73, -32, 94, -52),
                    byteArrayOf(55, -94, -36, -57, -55, -87, -60, -65),
                ),
                firstLong)
        }

        // secondLong is likewise added only when non-null. With firstLong null and secondLong 5,
        // the map has 9 entries and this key is last.
        secondLong?.let {
            // Because a new key is appended to the end, this entry always comes after every fixed
            // entry and after firstLong's entry.
            fields.put(
                StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(-24, 41, -34, -103, -84, -70, -83, 106, -32, 54),
                    byteArrayOf(-115, 69, -65, -23, -33, -33, -55, 53),
                ),
                secondLong)
        }

        // This uses the detailed-event label.
        return JsonEncoder.serializeEvent(
            TranslationLabels.detailedPayloadLabel,
            fields
        )
    }

    /**
     * 构建授权状态描述
     */
    @JvmStatic
    fun describeAuthState(state: AuthResult): String = when (state) {
        // The when is an expression with no else branch, so it must cover every AuthResult case. A
        // new case added to AuthResult would stop this from compiling until a branch is added.
        // Pending is matched by equality.
        AuthResult.Pending -> TranslationLabels.pendingLabel
        is AuthResult.Failure -> TranslationLabels.failureLabel
        // Ready is matched by equality, like Pending.
        AuthResult.Ready -> {
            // Unlike the other two branches, the Ready text is decrypted on every call instead of
            // being read from TranslationLabels.
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-125, 123, -6, 125, -79, -5, 21),
                byteArrayOf(-10, 21, -111, 19, -34, -116, 123, -90),
            )
        }
    }
}
