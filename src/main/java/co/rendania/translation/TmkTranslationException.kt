/*
 * Builds the SDK's public exception. It carries a canonical SDK error code, plus an optional
 * "actual" code, message and domain from the underlying failure. Callers use the companion
 * factories: wrap for a code and message, wrapActual to also record the underlying details, and
 * wrapBackend to translate a backend business code into an SDK code. All three go through the
 * private create and createActual helpers, which pick the matching constructor. The getters look
 * up category, constant name and descriptions in Catalog by errorCode, so they always describe the
 * canonical code and never the actual one.
 */
package co.rendania.translation

import app.catalog.Catalog
import app.catalog.Category
import com.github.megatronking.stringfog.xor.StringFogImpl

/**
 * TMK Translation 异常类
 * 包装 SDK 内部异常，对外提供统一的错误码和消息
 */
class TmkTranslationException : Exception {

    /**
     * Canonical code exposed to callers. For backend errors it is the mapped or fallback code
     * chosen in createBackend, not the raw backend value.
     */
    val errorCode: Int
    /**
     * Raw code from the underlying source, such as a backend business code. It is null whenever
     * the exception was built through wrap or the two shorter constructors.
     */
    val actualErrorCode: Int?
    val actualErrorMessage: String?
    val actualErrorDomain: String?

    constructor(errorCode: Int, message: String) : super(message) {
        // Leaves all three actual fields null, so only errorCode and the message describe the
        // failure.
        this.errorCode = errorCode
        actualErrorCode = null
        actualErrorMessage = null
        actualErrorDomain = null
    }

    /**
     * Same as the two-argument form, but also records the cause.
     */
    constructor(errorCode: Int, message: String, cause: Throwable) : super(message, cause) {
        this.errorCode = errorCode
        actualErrorCode = null
        actualErrorMessage = null
        actualErrorDomain = null
    }

    @JvmOverloads
    constructor(
        errorCode: Int,
        message: String,
        actualErrorCode: Int?,
        actualErrorMessage: String?,
        actualErrorDomain: String? = null,
        cause: Throwable? = null
    ) : super(message, cause) {
        this.errorCode = errorCode
        this.actualErrorCode = actualErrorCode
        this.actualErrorMessage = actualErrorMessage
        this.actualErrorDomain = actualErrorDomain
    }

    // 错误码定义参考
    object ErrorCodes {
        /**
         * Codes are grouped by prefix: 2001xxx for general SDK errors, 2002xxx for network and
         * 2003xxx for state and RTC. All of them fall inside the range tested by isSdkErrorCode.
         */
        const val SDK_NOT_INITIALIZED = 2001101
        const val AUTHENTICATION_FAILED = 2001102
        const val ROOM_CREATION_FAILED = 2001103
        const val CHANNEL_CREATION_FAILED = 2001104
        const val ENGINE_NOT_SUPPORTED = 2001105
        const val INVALID_CONFIGURATION = 2001106
        const val NETWORK_UNAVAILABLE = 2001107
        const val AUDIO_PROCESSING_ERROR = 2001108
        const val TTS_SYNTHESIS_ERROR = 2001109
        const val TRANSLATION_ERROR = 2001110
        const val TOKEN_EXPIRED = 2001111
        /**
         * Alias with the same value as TOKEN_EXPIRED, so the two cannot be told apart by code.
         */
        const val SESSION_EXPIRED = TOKEN_EXPIRED
        const val QUOTA_EXCEEDED = 2001112
        const val INVALID_LANGUAGE_CODE = 2001113
        const val ENGINE_INITIALIZATION_FAILED = 2001114
        const val BUFFER_OVERFLOW = 2001115
        const val THREAD_INTERRUPTED = 2001116
        const val OFFLINE_MODEL_NOT_READY = 2001117
        const val NETWORK_INVALID_URL = 2002001
        const val NETWORK_TRANSPORT_ERROR = 2002002
        const val NETWORK_HTTP_STATUS_ERROR = 2002003
        const val NETWORK_RESPONSE_DECODING_ERROR = 2002004
        const val NETWORK_BUSINESS_ERROR = 2002005
        const val REQUEST_CANCELLED = 2002006
        const val INVALID_STATE = 2003002
        const val DEPENDENCY_UNAVAILABLE = 2003003
        const val RTC_OPERATION_FAILED = 2003004
        const val MESSAGE_DECODING_FAILED = 2003005
        const val AUDIO_CHANNEL_CREATION_FAILED = 2003006
        const val TRACK_EVENT_NOT_CONFIGURED = 2003007
        const val TRACK_EVENT_INVALID_EVENT_NAME = 2003008
        const val RTC_BANNED_BY_SERVER = 2003103
        const val RTC_JOIN_FAILED = 2003104
        const val RTC_REJECTED_BY_SERVER = 2003110
        const val RTC_USER_BANNED = 2003123
        /**
         * Belongs to the 2001xxx block even though it is listed last.
         */
        const val UNKNOWN_ERROR = 2001999
    }

    /**
     * isSdkErrorCode accepts 2001000 through 2007999 inclusive. That range also covers the 2005xxx
     * to 2007xxx codes produced by backend mapping.
     */
    companion object {

        /**
         * 判断错误码是否属于 SDK 主错误码区间。
         */
        @JvmStatic
        fun isSdkErrorCode(errorCode: Int): Boolean = errorCode in 2001000..2007999

        /**
         * 创建 TmkTranslationException（错误码 + message）
         * 注意：实际错误字段需要通过 wrapActual 传入
         */
        @JvmStatic
        fun wrap(
                errorCode: Int,
                message: String,
                cause: Throwable?
        ): TmkTranslationException = create(errorCode, message, cause)

        /**
         * 创建 TmkTranslationException（包装实际错误信息）
         * @param errorCode 规范错误码
         * @param message 错误消息
         * @param actualErrorCode 实际错误码
         * @param actualErrorMessage 实际错误消息
         */
        @JvmStatic
        @JvmOverloads
        fun wrapActual(
                errorCode: Int,
                message: String,
                actualErrorCode: Int?,
                actualErrorMessage: String?,
                actualErrorDomain: String? = null,
                cause: Throwable? = null
        ): TmkTranslationException {
            // Passes every argument through unchanged, so the actual fields are stored even when
            // all of them are null.
            return createActual(
                    errorCode = errorCode,
                    message = message,
                    actualErrorCode = actualErrorCode,
                    actualErrorMessage = actualErrorMessage,
                    actualErrorDomain = actualErrorDomain,
                    cause = cause
            )
        }

        /**
         * 后端接口错误包装（将后端业务码映射为 SDK 错误码，无法映射时使用 errorCode）
         */
        @JvmStatic
        @JvmOverloads
        fun wrapBackend(
                backendBizCode: Int,
                backendMessage: String,
                errorCode: Int,
                requestPath: String = StringFogImpl().decrypt(
                        byteArrayOf(21, 7, -15, 76, -48, -93, 88),
                        byteArrayOf(119, 102, -110, 39, -75, -51, 60, 61)
                ),
                message: String = backendMessage,
                cause: Throwable? = null
        ): TmkTranslationException {
            // The default message is the backend message itself, so callers that omit message get
            // the backend text as the exception message.
            return createBackend(
                    backendBizCode = backendBizCode,
                    backendMessage = backendMessage,
                    errorCode = errorCode,
                    requestPath = requestPath,
                    message = message,
                    cause = cause
            )
        }

        private fun create(
                errorCode: Int,
                message: String,
                cause: Throwable?
        ): TmkTranslationException {
            // Passing a null cause to Throwable(message, cause) fixes the cause as null and blocks
            // a later initCause. The null case therefore uses the message-only constructor
            // instead.
            return if (cause != null) {
                TmkTranslationException(errorCode, message, cause)
            } else {
                TmkTranslationException(errorCode, message)
            }
        }

        private fun createActual(
                errorCode: Int,
                message: String,
                actualErrorCode: Int?,
                actualErrorMessage: String?,
                actualErrorDomain: String?,
                cause: Throwable?
        ): TmkTranslationException {
            return TmkTranslationException(
                    errorCode = errorCode,
                    message = message,
                    actualErrorCode = actualErrorCode,
                    actualErrorMessage = actualErrorMessage,
                    actualErrorDomain = actualErrorDomain,
                    cause = cause
            )
        }

        private fun createBackend(
                backendBizCode: Int,
                backendMessage: String,
                errorCode: Int,
                requestPath: String,
                message: String,
                cause: Throwable?
        ): TmkTranslationException {
            // 已经是 SDK 错误码时直接包装
            if (isSdkErrorCode(backendBizCode)) {
                // A backend code that is already in the SDK range becomes errorCode directly, and
                // no actual fields are recorded; for example, 2001111 yields a plain TOKEN_EXPIRED
                // exception.
                return create(backendBizCode, message, cause)
            }
            // 后端业务码到 SDK 错误码的映射，2007999 表示无法映射
            val mappedCode = when (backendBizCode) {
                // 1000 and 1001 map to 2005000 and 2005001, which have no named constant in
                // ErrorCodes.
                1000 -> 2005000
                1001 -> 2005001
                // Several backend authentication codes collapse to AUTHENTICATION_FAILED, while
                // 1004 maps to TOKEN_EXPIRED.
                1002, 1003, 1005 -> ErrorCodes.AUTHENTICATION_FAILED
                1004 -> ErrorCodes.TOKEN_EXPIRED
                in 2000..2012, in 2014..2021 -> backendBizCode + 2004000
                // Adds the same 2004000 offset as the 2000-range codes above it; for example, 3001
                // becomes 2007001 and 2005 becomes 2006005. 2013 matches neither range and falls
                // to else.
                3000, 3001, 3002 -> backendBizCode + 2004000
                else -> 2007999
            }
            // 2007999 is the sentinel for "no mapping", and in that case the caller's errorCode is
            // used. For example, backend code 2013 with errorCode 2002005 yields 2002005.
            val resolvedCode = if (mappedCode != 2007999) mappedCode else errorCode
            // Unlike the SDK-range path, this always records the raw backend code and message as
            // the actual fields and the request path as the domain.
            return createActual(
                    errorCode = resolvedCode,
                    message = message,
                    actualErrorCode = backendBizCode,
                    actualErrorMessage = backendMessage,
                    actualErrorDomain = requestPath,
                    cause = cause
            )
        }
    }

    /**
     * 获取错误类别
     */
    fun getCategory(): Category = Catalog.getItem(errorCode).category

    /**
     * 获取错误常量名称
     */
    fun getConstantName(): String = Catalog.getItem(errorCode).constantName

    /**
     * 获取中文描述
     */
    fun getChineseDescription(): String = Catalog.getItem(errorCode).chineseDescription

    /**
     * 获取英文描述
     */
    fun getEnglishDescription(): String = Catalog.getItem(errorCode).englishDescription
}
