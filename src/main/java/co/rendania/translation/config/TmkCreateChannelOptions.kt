/*
 * Options for creating a channel, holding only a timeout in milliseconds that must be positive and
 * defaults to 60 seconds.
 */
package co.rendania.translation.config

import app.crypto2.StringFogHolder

/**
 * 创建通道的配置，默认超时为 [DEFAULT_TIMEOUT_MS] 毫秒。
 */
data class TmkCreateChannelOptions @JvmOverloads constructor(
    val timeoutMs: Long = DEFAULT_TIMEOUT_MS
) {

    init {
        // A zero or negative timeout throws IllegalArgumentException at construction, so every
        // instance, including copies, holds a positive value; the message is decrypted only when
        // the check fails.
        require(timeoutMs > 0L) {
            StringFogHolder.impl.decrypt(
                byteArrayOf(
                    -2, -116, 126, -73, 34, 85, 113, -116,
                    -7, -59, 126, -89, 62, 84, 37, -93,
                    -17, -59, 116, -96, 40, 65, 113, -92,
                    -8, -59, 103, -70, 44, 78, 37, -15
                ),
                byteArrayOf(-118, -27, 19, -46, 77, 32, 5, -63)
            )
        }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 60_000L

        /**
         * JvmStatic lets Java call defaultConfig on the class itself; it returns options with the
         * 60,000 ms default.
         */
        @JvmStatic
        fun defaultConfig(): TmkCreateChannelOptions = TmkCreateChannelOptions()
    }
}
