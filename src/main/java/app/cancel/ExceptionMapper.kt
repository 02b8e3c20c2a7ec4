/*
 * Turns arbitrary throwables into TmkTranslationException values or null. isTimeoutError walks the
 * cause chain looking for coroutine or socket timeout types, or IOException messages that match
 * fixed decrypted texts. toTranslationException checks for timeouts first and wraps them through
 * timeoutException with code 2001107. After that, cancellations become null, existing
 * TmkTranslationException instances pass through, and everything else is wrapped with code
 * 2001103.
 */
package app.cancel

import co.rendania.translation.TmkTranslationException
import app.crypto2.StringFogHolder
import co.rendania.translation.TmkTranslationException.ErrorCodes
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

internal object ExceptionMapper {
    internal fun isTimeoutError(error: Throwable?): Boolean {
        // The visited set ends the walk on cyclic cause chains, where a cause points back to an
        // earlier throwable.
        val visited = HashSet<Throwable>()
        var current: Throwable? = error
        // For example, a RuntimeException caused by a SocketTimeoutException fails the first pass,
        // then current becomes its cause and the second pass returns true.
        while (current != null && visited.add(current)) {
            when (current) {
                is TimeoutCancellationException,
                is SocketTimeoutException -> return true
            }
            // Only IOException messages are compared: three texts match by containment and two by
            // whole-string equality, all ignoring case.
            if (current is IOException) {
                // A null message becomes empty text so the comparisons run without a null check.
                val message = current.message ?: ""
                if (message.contains(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(8, -40, 127, 118, 37, 114, 59),
                            byteArrayOf(124, -79, 18, 19, 74, 7, 79, 14),
                        ),
                        ignoreCase = true,
                    ) ||
                    message.equals(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(14, 127, 28, 121, -74, -122, -83, 112),
                            byteArrayOf(77, 30, 114, 26, -45, -22, -56, 20),
                        ),
                        ignoreCase = true,
                    ) ||
                    message.equals(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(-83, -74, -117, 33, -123, -55, 113, 119, -118),
                            byteArrayOf(-18, -41, -27, 66, -32, -91, 29, 18),
                        ),
                        ignoreCase = true,
                    ) ||
                    message.contains(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(110, -58, -43, 75, 125, -68, -62, 75),
                            byteArrayOf(13, -89, -69, 40, 24, -48, -89, 47),
                        ),
                        ignoreCase = true,
                    ) ||
                    message.contains(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(12, 11, 68, -1, 38, 55, 5, 126, 11),
                            byteArrayOf(111, 106, 42, -100, 67, 91, 105, 27),
                        ),
                        ignoreCase = true,
                    )
                ) {
                    return true
                }
            }
            current = current.cause
        }
        return false
    }

    /**
     * For example, operation "x" with timeoutMillis 3000 yields the message "x timeout after
     * 3000ms", with the given cause attached.
     */
    internal fun timeoutException(operation: String, timeoutMillis: Long, cause: Throwable): TmkTranslationException {
        return TmkTranslationException.wrap(
            ErrorCodes.NETWORK_UNAVAILABLE,
            "$operation timeout after ${timeoutMillis}ms",
            cause,
        )
    }

    fun toTranslationException(
        error: Throwable,
        suppress: Boolean,
        timeoutMillis: Long,
    ): TmkTranslationException? {
        // Suppression overrides every other rule, timeouts included.
        if (suppress) return null
        // The timeout check runs before the CancellationException branch. Because a
        // TimeoutCancellationException is a CancellationException, this order makes it a timeout
        // error instead of null.
        if (isTimeoutError(error)) {
            // An exception already carrying 2001107 is returned unchanged, so repeated mapping
            // does not nest it. A TmkTranslationException with any other code whose cause chain
            // holds a timeout is rewrapped as a timeout.
            return if (error is TmkTranslationException && error.errorCode == ErrorCodes.NETWORK_UNAVAILABLE) {
                error
            } else {
                timeoutException(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(
                            46, -37, -126, 14, 117, 29, 113, 117, 38, -3, -107, 14,
                            111, 11, 73, 121, 57, -64, -120, 1, 83, 23, 74, 117,
                        ),
                        byteArrayOf(77, -87, -25, 111, 1, 120, 37, 24),
                    ),
                    timeoutMillis,
                    error,
                )
            }
        }
        // A null or blank message is replaced by a fixed decrypted default text, and the original
        // error is kept as the cause.
        return when (error) {
            is CancellationException -> null
            is TmkTranslationException -> error
            else -> TmkTranslationException.wrap(
                ErrorCodes.ROOM_CREATION_FAILED,
                error.message?.takeIf { it.isNotBlank() } ?: StringFogHolder.impl.decrypt(
                    byteArrayOf(
                        41, -121, 75, 117, -34, -124, -108, 85, 26, -100,
                        77, 119, -112, -57, -128, 81, 18, -124, 65, 124,
                    ),
                    byteArrayOf(123, -24, 36, 24, -2, -25, -26, 48),
                ),
                error,
            )
        }
    }
}
