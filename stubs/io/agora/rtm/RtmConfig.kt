/*
 * Stand-in for Agora's io.agora.rtm.RtmConfig and its Builder: the app id, user id, log config and
 * event listener an RtmClient is created with.
 */
package io.agora.rtm

class RtmConfig private constructor(
    val appId: String,
    val userId: String,
    val logConfig: RtmLogConfig?,
    val eventListener: RtmEventListener?,
) {
    class Builder(private val appId: String, private val userId: String) {
        private var logConfig: RtmLogConfig? = null
        private var eventListener: RtmEventListener? = null

        fun logConfig(config: RtmLogConfig?): Builder = apply { logConfig = config }
        fun eventListener(listener: RtmEventListener?): Builder = apply { eventListener = listener }
        fun build(): RtmConfig = RtmConfig(appId, userId, logConfig, eventListener)
    }
}
