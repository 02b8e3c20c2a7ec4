package app.translation.channel

import app.crypto2.StringFogHolder
import app.cancel.CancelableCallback
import app.payload.DialogClient
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import playback.PlaybackAudioPuller
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TranslationChannelEngine2 : AbstractChannelEngine() {

    lateinit var config: TmkTransChannelConfig

    var client: DialogClient? = null

    /** 引擎的协程作用域,release 时取消 */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val initialized = AtomicBoolean(false)
    val released = AtomicBoolean(false)
    val connected = AtomicBoolean(false)
    val pendingRequest = AtomicReference<ChannelCallback?>()
    val pendingRequests = ConcurrentHashMap<String, PendingRequest>()

    override fun start() {
        start(null)
    }

    override fun joinRoom(
        response: TmkTranslationRoomDialogResponse,
        callback: ChannelCallback,
    ): Cancelable {
        val roomContext = CancelableCallback()
        val job = scope.launch(Dispatchers.IO) {
            RoomJoinTimeoutJob(this@TranslationChannelEngine2, response, roomContext, callback)
        }
        roomContext.registerCancelAction {
            cancelJob(job)
        }
        return roomContext
    }

    override fun start(callback: ChannelCallback?) {
        pendingRequest.set(callback)
        val fog = StringFogHolder.impl
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            fog.decrypt(
                byteArrayOf(-18, 8, 19, -48, -73, -48, -88, -96, -25, 15, 26, -34, -102, -44),
                byteArrayOf(-94, 97, 125, -73, -12, -79, -37, -44),
            ),
            fog.decrypt(
                byteArrayOf(
                    -127, -101, -57, 82, 41, 39, -59, 90, -42, -111, -37, 94, 38, 37, -49, 13,
                    -123, -128, -44, 75, 59,
                ),
                byteArrayOf(-10, -12, -75, 57, 79, 75, -86, 45),
            ),
        )
        updateRuntimeState(
            state = TmkTranslationChannelState.STARTING,
            reason = TmkTranslationChannelStateReason.START_REQUESTED,
            message = fog.decrypt(
                byteArrayOf(
                    -52, 98, -88, 76, 11, 11, 42, -40, -54, 127, -80, 64, 11, 78, 111, -38,
                    -60, 101, -86, 64, 69, 29, 126, -43, -47, 120, -83, 75, 2,
                ),
                byteArrayOf(-93, 12, -60, 37, 101, 110, 10, -76),
            ),
        )

        // 已连接时直接进入运行状态
        if (connected.get()) {
            startPlayback()
            updateRuntimeState(
                state = TmkTranslationChannelState.RUNNING,
                reason = TmkTranslationChannelStateReason.STARTED,
                message = fog.decrypt(
                    byteArrayOf(
                        -4, -119, 27, 56, 32, -45, 46, 14, -6, -108, 3, 52, 32, -106, 111, 23,
                        -9, -114, 24, 113, 61, -62, 111, 16, -25, -126, 19,
                    ),
                    byteArrayOf(-109, -25, 119, 81, 78, -74, 14, 98),
                ),
            )
            deliverPending()
            return
        }

        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            fog.decrypt(byteArrayOf(), byteArrayOf()),
            fog.decrypt(
                byteArrayOf(
                    114, -30, -20, -24, 97, 52, -99, 35, 115, -29, -68, -22, 101, 35, -108, 109,
                    54, -28, -18, -1, 101, 35, -103, 119, 114, -18, -3, -10, 107, 48, -36, 32,
                    127, -13, -12, -11, 113, 35, -36, 39, 100, -30, -20, -5, 118, 50, -104, 119,
                    100, -24, -13, -9, 40, 119, -116, 59, 115, -26, -17, -1, 36, 34, -113, 50,
                    54, -28, -18, -1, 101, 35, -103, 3, 123, -20, -56, -24, 101, 57, -113, 59,
                    119, -13, -11, -11, 106, 5, -109, 56, 123, -89, -6, -13, 118, 36, -120,
                ),
                byteArrayOf(22, -121, -100, -102, 4, 87, -4, 87),
            ),
            'W',
        )

        scope.launch(Dispatchers.IO) { CreateDialogTask(this@TranslationChannelEngine2) }

        startPlayback()
    }

    override fun stop() {
        if (!initialized.compareAndSet(false, true)) return

        val fog = StringFogHolder.impl
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            fog.decrypt(
                byteArrayOf(20, -71, -93, 16, 37, 121, -63, 47, 29, -66, -86, 30, 8, 125),
                byteArrayOf(88, -48, -51, 119, 102, 24, -78, 91),
            ),
            fog.decrypt(
                byteArrayOf(
                    -97, -128, 76, -96, -4, -31, -30, -75, -56, -118, 80, -84, -13, -29, -24, -30,
                    -101, -101, 81, -69,
                ),
                byteArrayOf(-24, -17, 62, -53, -102, -115, -115, -62),
            ),
        )
        updateRuntimeState(
            state = TmkTranslationChannelState.STOPPING,
            reason = TmkTranslationChannelStateReason.STOP_REQUESTED,
            message = fog.decrypt(
                byteArrayOf(
                    -62, -87, -116, -50, 83, -112, 101, -73, -60, -76, -108, -62, 83, -43, 32, -75,
                    -54, -82, -114, -62, 29, -122, 49, -76, -35, -73, -119, -55, 90,
                ),
                byteArrayOf(-83, -57, -32, -89, 61, -11, 69, -37),
            ),
        )
        // 解除监听、停止播放并断开客户端(不释放)
        client?.removeListener(clientListener)
        if (client != null) {
            PlaybackAudioPuller.stop()
        }
        client?.close(false)

        pendingRequests.clear()
    }

    override fun release() {
        if (!released.compareAndSet(false, true)) return

        pendingRequest.set(null)

        client?.removeListener(clientListener)
        if (client != null) {
            PlaybackAudioPuller.stop()
        }
        client?.close(true)
        client?.apply {
            messageCallback = null
            stateCallback = null
        }

        TmkTranslationSDK.endAndReleaseLingCastTelemetry()

        pendingRequests.clear()

        scope.cancel()
    }
}
