/*
 * Outcome of applying a licence to the offline engine, mapped from the engine's native status code
 * (0 success, 1..6 the failures below, any other code UNKNOWN).
 */
package co.rendania.offlinesdk

enum class OfflineLicenseApplyStatus(val nativeStatus: Int) {
    SUCCESS(0),
    EMPTY_CONTENT(1),
    DECRYPT_OR_PARSE_FAILED(2),
    SIGNATURE_INVALID(3),
    CLIENT_PACKAGE_OR_DEVICE_MISMATCH(4),
    MODEL_KEY_EMPTY(5),
    EXPIRED_OR_NOT_YET_VALID(6),
    UNKNOWN(-1);

    val isSuccess: Boolean get() = this == SUCCESS

    val diagnosticSummary: String get() = "$name($nativeStatus)"

    companion object {
        @JvmStatic
        fun fromAuthStatus(nativeStatus: Int): OfflineLicenseApplyStatus =
            entries.firstOrNull { it.nativeStatus == nativeStatus } ?: UNKNOWN
    }
}
