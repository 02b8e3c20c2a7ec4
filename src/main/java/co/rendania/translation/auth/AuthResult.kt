/*
 * Models one auth check's outcome: Ready and Pending are singletons with fixed strings, and
 * Failure carries a reason.
 */
package co.rendania.translation.auth

import crypto.StringFogHolder

sealed class AuthResult {
    object Ready : AuthResult() {
        override fun toString(): String = StringFogHolder.impl.decrypt(
            byteArrayOf(61, -122, 70, -31, -39, 90, -71),
            byteArrayOf(110, -13, 37, -126, -68, 41, -54, -83)
        )

        /**
         * A constant hash goes with equals accepting any Ready, so equal values always hash alike.
         */
        override fun hashCode(): Int = -22002740

        override fun equals(other: Any?): Boolean = this === other || other is Ready
    }

    object Pending : AuthResult() {
        override fun toString(): String = StringFogHolder.impl.decrypt(
            byteArrayOf(75, -82, 94, -37, -39, 28, 20),
            byteArrayOf(30, -64, 53, -75, -74, 107, 122, 102)
        )

        override fun hashCode(): Int = 1560326163

        override fun equals(other: Any?): Boolean = this === other || other is Pending
    }

    /**
     * Compared by reason, so two failures with the same text are equal.
     */
    data class Failure(val reason: String) : AuthResult()
}
