/*
 * One result handed to the app: recognised or translated text (data), its session and bubble,
 * language pair, whether it is the last of its bubble, and extra data. Built with Result.Builder.
 */
package co.rendania.translation.model

class Result private constructor(
    val sessionId: String?,
    val bubbleId: String?,
    val data: Any?,
    val srcCode: String?,
    val dstCode: String?,
    val isLast: Boolean,
    val extraData: Map<String, Any?>?,
) {
    class Builder {
        private var sessionId: String? = null
        private var bubbleId: String? = null
        private var data: Any? = null
        private var srcCode: String? = null
        private var dstCode: String? = null
        private var isLast: Boolean = false
        private var extraData: Map<String, Any?>? = null

        fun setSessionId(sessionId: String?): Builder = apply { this.sessionId = sessionId }
        fun setSessionId(sessionId: Int): Builder = setSessionId(sessionId.toString())
        fun setBubbleId(bubbleId: String?): Builder = apply { this.bubbleId = bubbleId }
        fun setData(data: Any?): Builder = apply { this.data = data }
        fun setSrcCode(srcCode: String?): Builder = apply { this.srcCode = srcCode }
        fun setDstCode(dstCode: String?): Builder = apply { this.dstCode = dstCode }
        fun setIsLast(isLast: Boolean): Builder = apply { this.isLast = isLast }
        fun setExtraData(extraData: Map<String, Any?>?): Builder = apply { this.extraData = extraData }

        fun build(): Result = Result(sessionId, bubbleId, data, srcCode, dstCode, isLast, extraData)
    }
}
