/*
 * Creates a translation room in a coroutine task and reports the result to a CreateRoomCallback on
 * the main thread. The task logs a diagnostic request, asks TranslationRoomDialog for a room and
 * wraps the response in a TmkTranslationRoom. It then registers that room with the shared
 * SlotRegistry. A CancellationFlag is checked at each hand-off, so a canceled creation releases
 * its room and telemetry instead of reporting. Results go through OperationState keyed by a
 * PendingToken, and that token is released when execute ends. Room telemetry sessions use a
 * context built from the room config.
 */
package co.rendania.translation

import co.rendania.translation.CancellationFlag
import app.cancel.ExceptionMapper
import app.cancel.MainThreadDispatcher
import app.cancel.OperationState
import app.cancel.OperationState.PendingToken
import app.cancel.SlotRegistry
import app.cancel.TelemetryKind
import app.catalog.TimeoutConfig
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.TmkTranslationRoom
import app.constants.AppLabels
import crypto.StringFogHolder
import app.diagnosis2.DialogTracker
import app.dialog.TranslationRoomDialog
import java.util.concurrent.atomic.AtomicReference
import app.keys.AppKeys
import kotlinx.coroutines.CoroutineScope
import app.storage.KvStore
import app.telemetry.DiagnosisGuard

object TmkTranslationSDK {

    /**
     * The nested object is initialized on first access through channelRegistry, so every task and
     * the SDK object share one SessionSlotRegistry.
     */
    private object ChannelRegistryHolder {
        val instance = SessionSlotRegistry()
    }

    // 创建房间的协程任务：请求房间会话、安装房间并在主线程回调结果
    private class CreateRoomTask(
        private val authToken: String?,
        private val roomConfig: TmkTranslationRoomConfig,
        private val dialogTracker: DialogTracker?,
        private val token: PendingToken,
        private val channelConfig: TmkTransChannelConfig,
        private val cancelFlag: CancellationFlag,
        private val roomRef: AtomicReference<TmkTranslationRoom?>,
        private val telemetryRef: AtomicReference<DiagnosisGuard?>,
        private val callback: CreateRoomCallback
    ) {

        /**
         * Set when execute starts, so both the success and failure durations cover the dialog
         * request and the registry steps.
         */
        private var startTimeMillis: Long = 0L

        private fun notifySuccess(
            callback: CreateRoomCallback,
            room: TmkTranslationRoom
        ) {
            callback.onSuccess(room)
        }

        /**
         * Runs on the main thread after the room is installed. If the task was canceled, it
         * releases the telemetry and the room. Otherwise compareAndSet from room to null hands the
         * room to the callback. It clears both references and dispatches onSuccess only while
         * roomRef still holds this exact room. If another path has already taken or released the
         * room, nothing is reported.
         */
        private fun handleCreateResult(
            cancelFlag: CancellationFlag,
            roomRef: AtomicReference<TmkTranslationRoom?>,
            room: TmkTranslationRoom,
            telemetryRef: AtomicReference<DiagnosisGuard?>,
            telemetry: DiagnosisGuard,
            token: PendingToken,
            callback: CreateRoomCallback
        ) {
            when {
                cancelFlag.canceled.get() -> {
                    releaseCreatedTelemetry(telemetryRef)
                    releaseInstalledRoom(roomRef)
                }
                roomRef.compareAndSet(room, null) -> {
                    telemetryRef.compareAndSet(telemetry, null)
                    activeState.dispatch(token) {
                        notifySuccess(callback, room)
                    }
                }
            }
        }

        /**
         * Checks the flag again when the failure is delivered, because cancellation can arrive
         * after the post to the main thread. A canceled creation never gets onError.
         */
        private fun notifyFailure(
            cancelFlag: CancellationFlag,
            callback: CreateRoomCallback,
            error: TmkTranslationException
        ) {
            if (!cancelFlag.canceled.get()) {
                callback.onError(error.errorCode, error)
            }
        }

        /**
         * Sends the failure through activeState with the task's token, the same path that success
         * uses.
         */
        private fun dispatchFailure(
            token: PendingToken,
            cancelFlag: CancellationFlag,
            callback: CreateRoomCallback,
            error: TmkTranslationException
        ) {
            activeState.dispatch(token) {
                notifyFailure(cancelFlag, callback, error)
            }
        }

        private fun releaseCreatedTelemetry(telemetryRef: AtomicReference<DiagnosisGuard?>) {
            TmkTranslationSDK.releaseCreatedTelemetry(telemetryRef)
        }

        private fun releaseInstalledRoom(roomRef: AtomicReference<TmkTranslationRoom?>) {
            TmkTranslationSDK.releaseInstalledRoom(roomRef)
        }

        /**
         * Every early return still reaches the finally block, so the token is released whether the
         * room was created, discarded or failed.
         */
        suspend fun execute(scope: CoroutineScope) {
            try {
                startTimeMillis = System.currentTimeMillis()

                val roomDialog = TranslationRoomDialog()
                // A null or blank token gives an empty header map for the diagnostic log.
                // Otherwise one header carries "Bearer " plus the token.
                val headers = (authToken ?: "").let { tokenValue ->
                    if (tokenValue.isNotBlank()) {
                        mapOf(
                            StringFogHolder.IMPL.decrypt(byteArrayOf(6, 103, 123, -115, -121, -22, -110, -110, 38, 102, 102, -118, -122), byteArrayOf(71, 18, 15, -27, -24, -104, -5, -24)) to "Bearer $tokenValue"
                        )
                    } else {
                        emptyMap()
                    }
                }
                val diagnosticRequest = TranslationRoomDialog.createDiagnosticRequest(roomConfig)
                dialogTracker?.logDialogCreate(
                    StringFogHolder.IMPL.decrypt(byteArrayOf(40, -11, 99, 109, 50, -12, 113, -21, 47, -12, 99, 111, 51, -10), byteArrayOf(75, -99, 2, 3, 92, -111, 29, -76)),
                    StringFogHolder.IMPL.decrypt(byteArrayOf(-57, 33, 78, 34), byteArrayOf(-105, 110, 29, 118, 40, -3, -17, -122)),
                    diagnosticRequest.path,
                    headers,
                    diagnosticRequest.body
                )

                // Turns any throwable from createDialog into a Result, so the failure branch below
                // can map it instead of letting it leave execute.
                val dialogResult = runCatching {
                    roomDialog.createDialog(roomConfig)
                }

                if (dialogResult.isSuccess) {
                    val roomResp = dialogResult.getOrThrow()

                    val room = TmkTranslationRoom(
                        roomResp.roomNo,
                        roomConfig.onlineRecognizeEngine
                    )
                    room.dialogResponse = roomResp
                    room.diagnosisExtraParams = channelConfig.extraParams
                    // 本地保存的令牌非空时优先用作关闭房间的授权令牌
                    val closeToken = KvStore.getString(AppKeys.AUTH_TOKEN, AppLabels.defaultValue)
                    // The stored value wins when it is not blank, even if authToken was passed. A
                    // null or blank stored value falls back to authToken, which may itself be
                    // null.
                    room.closeRoomAuthorizationToken = if (!closeToken.isNullOrBlank()) {
                        closeToken
                    } else {
                        authToken
                    }

                    // Null means this creation is no longer the pending ROOM entry for this flag.
                    // The room is then closed without ever being installed.
                    val registryTelemetry = channelRegistry.takeSnapshotIfPending(
                        cancelFlag,
                        TelemetryKind.ROOM
                    )
                        ?: run {
                            closeUninstalledRoom(room)
                            return
                        }
                    // The registry snapshot goes to releaseReplacedRuntimeResources before
                    // completeRoomCreation installs the new room.
                    releaseReplacedRuntimeResources(TelemetryKind.ROOM, registryTelemetry)

                    // If installation is refused for this flag, the room is closed rather than
                    // handed out.
                    if (!channelRegistry.completeRoomCreation(TelemetryKind.ROOM, room, cancelFlag)) {
                        closeUninstalledRoom(room)
                        return
                    }

                    // From here roomRef owns the room, and a cancellation must free it through
                    // releaseInstalledRoom.
                    roomRef.set(room)

                    val elapsedMs = System.currentTimeMillis() - startTimeMillis
                    // Telemetry is stored in telemetryRef right after it is created, so the
                    // cancellation check just below can release both telemetry and room.
                    val telemetry = startNewLingCastTelemetrySession(makeRoomTelemetryContext(roomConfig))
                    telemetryRef.set(telemetry)
                    // A cancel that arrived during installation skips the success event, the
                    // response log and the callback.
                    if (cancelFlag.canceled.get()) {
                        releaseCreatedTelemetry(telemetryRef)
                        releaseInstalledRoom(roomRef)
                        return
                    }
                    telemetry.recordEventAt(
                        durationMs = elapsedMs,
                        success = true,
                        roomNo = roomResp.roomNo,
                        errorMessage = null,
                        errorCode = null
                    )

                    dialogTracker?.logRoomResponse(
                        StringFogHolder.IMPL.decrypt(byteArrayOf(9, 40, 87, -86, -123, -69, -102, 9, 14, 41, 87, -88, -124, -71), byteArrayOf(106, 64, 54, -60, -21, -34, -10, 86)),
                        roomResp.roomNo,
                        roomResp.apiKind.toString(),
                        roomResp
                    )

                    // The final decision is made on the main thread by handleCreateResult, which
                    // checks cancellation once more.
                    MainThreadDispatcher.runOnMain {
                        handleCreateResult(cancelFlag, roomRef, room, telemetryRef, telemetry, token, callback)
                    }
                    return
                }

                dialogResult.exceptionOrNull()?.let { dialogError ->
                    if (!channelRegistry.clearPendingRoomCreation(cancelFlag, TelemetryKind.ROOM)) {
                        return
                    }
                    // The cancel state and the configured timeout are passed so the mapper can
                    // classify the throwable. A null result ends the branch silently.
                    val roomException = ExceptionMapper.toTranslationException(
                        throwable = dialogError,
                        isCanceled = cancelFlag.canceled.get(),
                        timeoutMs = TimeoutConfig.timeoutMillis
                    ) ?: return

                    val elapsedMs = System.currentTimeMillis() - startTimeMillis
                    val telemetry = startNewLingCastTelemetrySession(makeRoomTelemetryContext(roomConfig))
                    // The failure event records an empty room number because no room exists.
                    telemetry.recordEventAt(
                        durationMs = elapsedMs,
                        success = false,
                        roomNo = "",
                        errorMessage = roomException.message,
                        errorCode = roomException.errorCode
                    )
                    // First clears any telemetry held in telemetryRef. Then it ends the new
                    // failure session only if that session is still the current ROOM session.
                    releaseCreatedTelemetry(telemetryRef)
                    endAndReleaseLingCastTelemetryIfCurrent(TelemetryKind.ROOM, telemetry)

                    SdkDiagnosisManager.logWorkflow(
                        channelConfig.extraParams,
                        StringFogHolder.IMPL.decrypt(byteArrayOf(-101, -105, -76, -8), byteArrayOf(-55, -40, -5, -75, 78, -103, -68, 97)),
                        "ROOM_CREATE_FAIL code=${roomException.errorCode} message=${roomException.message} durationMs=$elapsedMs",
                        'E'
                    )
                    dialogTracker?.logEngineError(
                        StringFogHolder.IMPL.decrypt(byteArrayOf(-30, -8, -97, -36, 89, -38, 6, 56, -27, -7, -97, -34, 88, -40), byteArrayOf(-127, -112, -2, -78, 55, -65, 106, 103)),
                        roomException.errorCode,
                        roomException.message
                    )

                    MainThreadDispatcher.runOnMain {
                        dispatchFailure(token, cancelFlag, callback, roomException)
                    }
                }
            } finally {
                // Runs on every exit, including exceptions, so activeState never keeps this token
                // pending.
                activeState.release(token)
            }
        }
    }

    private val channelRegistry: SlotRegistry
        get() = ChannelRegistryHolder.instance

    /**
     * Shared by all tasks. dispatch and release are keyed by each task's PendingToken.
     */
    private val activeState: OperationState = OperationState()

    /**
     * A non-null online recognize engine selects the online-room product line, otherwise the
     * offline one. Null language codes become empty strings.
     */
    private fun makeRoomTelemetryContext(roomConfig: TmkTranslationRoomConfig): DiagnosisContext = DiagnosisContext(
        productLine = if (roomConfig.onlineRecognizeEngine != null) {
            DiagnosisProductLine.TRANSLATION_ONLINE_ROOM
        } else {
            DiagnosisProductLine.TRANSLATION_OFFLINE_ROOM
        },
        sourceLanguageCode = roomConfig.getSourceLanguage().languageCode ?: "",
        targetLanguageCode = roomConfig.getTargetLanguage().languageCode ?: ""
    )
}
