/*
 * Stand-in for Agora's io.agora.rtm.RtmClient (RTM 2.x signalling SDK and cloud service), with only
 * the members this SDK calls. login, subscribe and logout succeed through their ResultCallback and
 * report the connection through the config's RtmEventListener (CONNECTING, then CONNECTED on login;
 * DISCONNECTED on logout), on the client's own callback thread as with the real SDK. No peer or
 * server publishes into the stand-in: only a test delivers messages, through the config's listener.
 */
package io.agora.rtm

import io.agora.rtm.RtmConstants.RtmConnectionChangeReason
import io.agora.rtm.RtmConstants.RtmConnectionState
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RtmClient private constructor(internal val config: RtmConfig) {
    private val callbackThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "agora-rtm-callback").apply { isDaemon = true }
    }
    @Volatile private var loggedIn = false
    private val subscribed = HashSet<String>()

    fun login(token: String?, resultCallback: ResultCallback<Void>?) {
        callbackThread.execute {
            if (loggedIn) {
                resultCallback?.onSuccess(null)
                return@execute
            }
            config.eventListener?.onConnectionStateChanged("", RtmConnectionState.CONNECTING, RtmConnectionChangeReason.CONNECTING)
            loggedIn = true
            config.eventListener?.onConnectionStateChanged("", RtmConnectionState.CONNECTED, RtmConnectionChangeReason.LOGIN_SUCCESS)
            resultCallback?.onSuccess(null)
        }
    }

    fun subscribe(channelName: String?, options: SubscribeOptions?, resultCallback: ResultCallback<Void>?) {
        callbackThread.execute {
            when {
                !loggedIn -> resultCallback?.onFailure(ErrorInfo(ERROR_NOT_LOGIN, "subscribe", "not logged in"))
                channelName.isNullOrEmpty() -> resultCallback?.onFailure(ErrorInfo(ERROR_INVALID_CHANNEL_NAME, "subscribe", "invalid channel name"))
                else -> {
                    synchronized(subscribed) { subscribed.add(channelName) }
                    config.eventListener?.onConnectionStateChanged(channelName, RtmConnectionState.CONNECTED, RtmConnectionChangeReason.JOIN_SUCCESS)
                    resultCallback?.onSuccess(null)
                }
            }
        }
    }

    fun logout(resultCallback: ResultCallback<Void>?) {
        callbackThread.execute {
            if (!loggedIn) {
                resultCallback?.onFailure(ErrorInfo(ERROR_NOT_LOGIN, "logout", "not logged in"))
                return@execute
            }
            loggedIn = false
            synchronized(subscribed) { subscribed.clear() }
            config.eventListener?.onConnectionStateChanged("", RtmConnectionState.DISCONNECTED, RtmConnectionChangeReason.LOGOUT)
            resultCallback?.onSuccess(null)
        }
    }

    companion object {
        private const val ERROR_NOT_LOGIN = -10004
        private const val ERROR_INVALID_CHANNEL_NAME = -10005

        @JvmStatic
        fun create(config: RtmConfig): RtmClient {
            if (config.appId.isEmpty() || config.userId.isEmpty()) throw IllegalArgumentException("invalid appId or userId")
            return RtmClient(config)
        }
    }
}
