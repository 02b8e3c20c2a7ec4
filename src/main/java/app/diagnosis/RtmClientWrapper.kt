/*
 * Adapts an RTM client to the Channel interface. login stores the event handler, builds a log
 * config from AgoraDiagnosisConfig, creates the app's client with the shared listener and logs it
 * in with the token, reporting the outcome to the login's callback. That listener
 * turns incoming payloads into bytes and maps connection changes to integer codes before passing
 * both to the stored handler. logout detaches the client before logging it out, so a second logout
 * reports an error instead of reusing it.
 */
package app.diagnosis

import app.crypto2.StringFogHolder
import app.payload.RtmEventHandler
import app.privacy.LogForwarder
import app.result.Channel
import app.result.ChannelResultCallback
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import io.agora.rtm.MessageEvent
import io.agora.rtm.PresenceEvent
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmConfig
import io.agora.rtm.RtmConstants
import io.agora.rtm.RtmEventListener
import io.agora.rtm.RtmLogConfig

internal class RtmClientWrapper : Channel {
    /**
     * Volatile, so writes made in login and logout are visible to whichever thread runs the
     * listener callbacks.
     */
    @Volatile
    internal var rtmClient: RtmClient? = null
    @Volatile
    private var eventHandler: RtmEventHandler? = null

    override fun login(appId: String, token: String, uid: String, handler: RtmEventHandler, callback: ChannelResultCallback): Boolean {
        // Set before the client is created and not cleared by logout, so the listener always reads
        // the handler from the latest login.
        eventHandler = handler
        // The error callback only logs the exception's class name as a warning.
        val diagnosisConfig = AgoraDiagnosisConfig.create { exception ->
            onDiagnosisConfigError(exception)
        }
        val diagnosisLogFilePath = diagnosisConfig.rtmLogFilePath
        // Without a log path, logging is off: the path is an empty string and the level is NONE.
        // With a path, the level is INFO.
        val logConfig = RtmLogConfig(
            /* logFilePath = */ diagnosisLogFilePath ?: "",
            /* fileSizeInKB = */ diagnosisConfig.logFileSizeInKb,
            /* level = */ if (diagnosisLogFilePath != null) {
                RtmConstants.RtmLogLevel.INFO
            } else {
                RtmConstants.RtmLogLevel.NONE
            },
        )

        val rtmConfig = RtmConfig.Builder(appId, uid)
            .logConfig(logConfig)
            .eventListener(listener)
            .build()
        // Success depends only on create returning non-null, so true means the client exists, not
        // that it is connected: the login's outcome reaches the callback.
        rtmClient = RtmClient.create(rtmConfig)
        rtmClient?.login(token, RtmResultCallback(callback))
        return rtmClient != null
    }

    override fun logout(callback: ChannelResultCallback) {
        val client = rtmClient
        if (client == null) {
            // With no client, e.g. when logout runs twice or before login, only the callback's
            // error is raised.
            callback.onFailure(StringFogHolder.impl.decrypt(byteArrayOf(-10, -46, -98, -90, 116, 21, 97, 34, -22, -46, -45, -24, 98, 21, 100), byteArrayOf(-124, -90, -13, -122, 23, 121, 8, 71)))
            return
        }
        // The field is cleared before the asynchronous logout, so a repeated logout sees null.
        rtmClient = null
        client.logout(RtmResultCallback(callback))
    }

    // 将 RTM 连接状态映射为内部状态码
    private fun toConnectionState(state: RtmConstants.RtmConnectionState): Int = when (state) {
        RtmConstants.RtmConnectionState.DISCONNECTED -> 1
        RtmConstants.RtmConnectionState.CONNECTING -> 2
        RtmConstants.RtmConnectionState.CONNECTED -> 3
        RtmConstants.RtmConnectionState.RECONNECTING -> 4
        // The when has no else branch, so it must cover every state constant.
        RtmConstants.RtmConnectionState.FAILED -> 5
    }

    // 将 RTM 状态变化原因映射为内部原因码，未列出的原因为 0
    private fun toConnectionChangeReason(reason: RtmConstants.RtmConnectionChangeReason): Int = when (reason) {
        RtmConstants.RtmConnectionChangeReason.CONNECTING -> 1
        RtmConstants.RtmConnectionChangeReason.JOIN_SUCCESS -> 2
        RtmConstants.RtmConnectionChangeReason.INTERRUPTED -> 3
        RtmConstants.RtmConnectionChangeReason.BANNED_BY_SERVER -> 4
        RtmConstants.RtmConnectionChangeReason.JOIN_FAILED -> 5
        RtmConstants.RtmConnectionChangeReason.LEAVE_CHANNEL -> 6
        RtmConstants.RtmConnectionChangeReason.INVALID_APP_ID -> 7
        // Both token reasons share code 8, so the handler cannot tell an invalid token from an
        // expired one.
        RtmConstants.RtmConnectionChangeReason.INVALID_TOKEN,
        RtmConstants.RtmConnectionChangeReason.TOKEN_EXPIRED -> 8
        else -> 0
    }

    /**
     * Built once per wrapper and passed to each RtmConfig in login. It reads eventHandler at call
     * time.
     */
    private val listener = object : RtmEventListener {
        override fun onMessageEvent(event: MessageEvent) {
            val message = event.message
            // 变成 byte[]
            val data = PayloadConverter.toBytes(message.data)
            // Payloads that are neither ByteArray nor String are dropped. The error log names the
            // message type and the payload class, with an empty name when the data is null.
            if (data == null) {
                SdkDiagnosisManager.e(
                    StringFogHolder.impl.decrypt(byteArrayOf(-16, 28, 6, -61, 42, -52, 95, -44, -16, 31, 8, -63, 63, -5, 89), byteArrayOf(-79, 123, 105, -79, 75, -98, 43, -71)),
                    "[RTM][Message] outcome=dropped stage=adapter_payload_read message_type=" + message.type +
                        " payload_type=" + (message.data?.javaClass?.simpleName ?: ""),
                )
                return
            }
            // 分发
            eventHandler?.handleMessage(event.channelName, data)
        }

        override fun onPresenceEvent(event: PresenceEvent) {
            // no-op
        }

        override fun onConnectionStateChanged(
            channelName: String,
            state: RtmConstants.RtmConnectionState,
            reason: RtmConstants.RtmConnectionChangeReason,
        ) {
            // The raw state and reason are logged before mapping, so reasons that map to 0 stay
            // visible in the logs.
            LogForwarder.info(
                StringFogHolder.impl.decrypt(byteArrayOf(-59, 76, 86, 39, -19, 105, 10, 2, -59, 79, 88, 37, -8, 94, 12), byteArrayOf(-124, 43, 57, 85, -116, 59, 126, 111)),
                "[RTM] connection state changed channel=" + channelName + " state=" + state + " reason=" + reason,
            )
            // RTM归一化状态
            eventHandler?.onConnectionStateChanged(
                toConnectionState(state),
                toConnectionChangeReason(reason),
            )
        }
    }

    companion object {
        /**
         * The tag for the config-error warning, held in the companion next to
         * onDiagnosisConfigError.
         */
        private val logTag = StringFogHolder.impl.decrypt(byteArrayOf(50, 41, -27, 40, 108, 56, -82, -19, 50, 42, -21, 42, 121, 15, -88), byteArrayOf(115, 78, -118, 90, 13, 106, -38, -128))

        private fun onDiagnosisConfigError(exception: Exception) {
            LogForwarder.warn(logTag, "[RTM] diagnosis config unavailable exception=" + exception.javaClass.simpleName)
        }
    }
}
