/*
 * Creates a translation room in a coroutine task and reports the result to a CreateRoomCallback on
 * the main thread. The task logs a diagnostic request, asks TranslationRoomDialog for a room and
 * wraps the response in a TmkTranslationRoom. It then registers that room with the shared
 * SlotRegistry. A CancelableCallback is checked at each hand-off, so a canceled creation releases
 * its room and telemetry instead of reporting. Results go through OperationState keyed by a
 * PendingToken, and that token is released when execute ends. Room telemetry sessions use a
 * context built from the room config.
 */
package co.rendania.translation

import app.cancel.CancelableCallback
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
import app.crypto2.RoomCloseWorkflow
import app.diagnosis2.TranslationLabels
import co.rendania.translation.listener.TmkLocaleListCallback
import co.rendania.translation.model.TmkTranslationRoomJoinState
import java.util.concurrent.atomic.AtomicReference
import app.keys.AppKeys
import kotlinx.coroutines.CoroutineScope
import app.crypto2.ResultAuthCallback
import app.crypto2.ResultAuthCallbackAlt
import co.rendania.translation.auth.AuthStateHolder
import co.rendania.translation.auth.AuthTokenManager
import co.rendania.translation.auth.AuthVerifier
import co.rendania.translation.auth.LicenseAuthManager
import co.rendania.translation.auth.checkLicense
import co.rendania.translation.auth.issueToken
import co.rendania.translation.auth.runTokenRequest
import co.rendania.translation.listener.AuthCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.storage.KvStore
import android.content.Context
import app.config.ServerConfig
import app.constants.SessionHolder
import co.rendania.translation.auth.SdkHeaderProvider
import app.diagnosis2.DiagnosisLogAdapter
import app.privacy.LogForwarder
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.config.TmkOfflineModelEndpointConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import util2.SdkInitializer
import app.telemetry.DiagnosisGuard
import app.telemetry.CastTelemetryContext
import app.diagnosis2.DnsLookup
import app.diagnosis2.hostProbe
import app.crypto2.ChannelCreateCallback
import app.diagnosis2.DiagnosisLauncher
import co.rendania.sdk.trackevent.TmkTrackEvent
import co.rendania.sdk.trackevent.TmkTrackEventConfig
import trackevent.bridge.TrackEventBridge
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.listener.CreateChannelCallback

object TmkTranslationSDK {

    /** SDK version: sent as the version header and written to the SDK log. */
    const val SDK_VERSION = "1.0.0"

    private const val TAG = "TmkTranslationSDK"

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var globalConfig: TmkTransGlobalConfig? = null

    /**
     * Starts the SDK; call it once before any other call. Keeps the application context and the
     * config, opens the key-value store, turns diagnosis on as configured, registers the
     * track-event bridge to the stats SDK, starts the offline engine, and sets the network
     * timeout and the translation service base URL. A base URL that ServerConfig refuses leaves
     * the previous one in place and is logged with 2002001.
     */
    @JvmStatic
    fun init(context: Context, config: TmkTransGlobalConfig) {
        val app = context.applicationContext ?: context
        appContext = app
        globalConfig = config
        KvStore.initStore(app)
        SdkDiagnosisManager.init(
            context = app,
            consoleEnabled = config.diagnosisConsoleEnabled,
            diagnosisConfig = config.diagnosisConfig,
            sdkVersion = SDK_VERSION,
            encryptionEnabled = config.diagnosisEncryptionEnabled,
            hostPublicKey = config.diagnosisPublicKey,
        )
        LogForwarder.delegate = DiagnosisLogAdapter
        TmkTrackEvent.client = TrackEventBridge().apply { configure(app, TmkTrackEventConfig(diagnosisConsoleEnabled = config.diagnosisConsoleEnabled, enableTrack = true)) }
        SdkInitializer.initialize(app)
        TimeoutConfig.applyNetworkTimeoutSeconds(config.networkTimeoutSeconds)
        SessionHolder.source = SdkHeaderProvider
        val baseUrl = config.resolvedNetworkBaseURL
        probeStartupDns(baseUrl)
        if (!ServerConfig.applyBaseUrl(baseUrl)) {
            SdkDiagnosisManager.logSdk(TAG, "init: base URL refused code=${ErrorCodes.NETWORK_INVALID_URL} url=$baseUrl", 'E')
        }
    }

    /** The application context kept by [init]; before init it throws 2001101. */
    @JvmStatic
    fun getContext(): Context = appContext
        ?: throw TmkTranslationException.wrap(ErrorCodes.SDK_NOT_INITIALIZED, "TmkTranslationSDK.init has not been called", null)

    @JvmStatic
    fun getSdkVersion(): String = SDK_VERSION

    /** The translation service base URL of the config given to [init] (of the default config before). */
    @JvmStatic
    fun resolvedNetworkBaseURL(): String =
        (globalConfig ?: TmkTransGlobalConfig.Builder().build()).resolvedNetworkBaseURL

    /** The offline model base URL of the config given to [init]; empty when none is set. */
    @JvmStatic
    fun resolvedOfflineModelBaseURL(): String =
        globalConfig?.resolvedOfflineModelBaseURL ?: TmkOfflineModelEndpointConfig.resolveBaseURL(null)

    /**
     * Why an offline model download may not start now, or null when it may: 2001101 before [init],
     * 2001106 when the config names no offline model base URL.
     */
    @JvmStatic
    fun offlineModelDownloadPreconditionError(): TmkTranslationException? = when {
        globalConfig == null ->
            TmkTranslationException.wrap(ErrorCodes.SDK_NOT_INITIALIZED, "TmkTranslationSDK.init has not been called", null)
        resolvedOfflineModelBaseURL().isEmpty() ->
            TmkTranslationException.wrap(ErrorCodes.INVALID_CONFIGURATION, "offline model base URL is not set", null)
        else -> null
    }

    /**
     * Turns a failure into the SDK exception reported to the app: a TmkTranslationException is
     * passed on as it is; an SDK error code is kept; any other code is recorded as the actual code
     * under [fallbackCode].
     */
    internal fun normalizeError(code: Int?, fallbackCode: Int, message: String, error: Throwable?): TmkTranslationException {
        if (error is TmkTranslationException) return error
        return if (code != null && TmkTranslationException.isSdkErrorCode(code)) {
            TmkTranslationException.wrap(code, message, error)
        } else {
            TmkTranslationException.wrapActual(fallbackCode, message, code, error?.message, cause = error)
        }
    }

    /**
     * The nested object is initialized on first access through channelRegistry, so every task and
     * the SDK object share one SlotRegistry.
     */
    private object ChannelRegistryHolder {
        val instance = SlotRegistry()
    }

    // 创建房间的协程任务：请求房间会话、安装房间并在主线程回调结果
    private class CreateRoomTask(
        private val authToken: String?,
        private val roomConfig: TmkTranslationRoomConfig,
        private val dialogTracker: DialogTracker?,
        private val token: PendingToken,
        private val channelConfig: TmkTransChannelConfig,
        private val cancelFlag: CancelableCallback,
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
            cancelFlag: CancelableCallback,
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
            cancelFlag: CancelableCallback,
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
            cancelFlag: CancelableCallback,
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
                val diagnosticRequest = roomDialog.createDiagnosticRequest(roomConfig)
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
                    room.setDialogResponse(roomResp)
                    room.diagnosisExtraParams = channelConfig.extraParams
                    // 本地保存的令牌非空时优先用作关闭房间的授权令牌
                    val closeToken = KvStore.getString(AppKeys.userTokenKey, AppLabels.text)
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
                    val replaced = channelRegistry.takeSnapshotIfPending(
                        cancelFlag,
                        TelemetryKind.ROOM
                    )
                        ?: run {
                            closeUninstalledRoom(room)
                            return
                        }
                    // The registry snapshot goes to releaseReplacedRuntimeResources before
                    // completeRoomCreation installs the new room.
                    releaseReplacedRuntimeResources(TelemetryKind.ROOM, replaced)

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
                        error = dialogError,
                        suppress = cancelFlag.canceled.get(),
                        timeoutMillis = TimeoutConfig.timeoutMillis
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
     * Fetches the online or offline locale list; a snapshot cached for the current base URL
     * answers when the fetch fails. The callback runs on the main thread unless canceled first.
     */
    @JvmStatic
    fun getLocaleList(session: AuthSession, version: String?, callback: TmkLocaleListCallback): Cancelable {
        val state = CancelableCallback()
        val job = CoroutineScope(Dispatchers.IO).launch {
            LocaleListFetcher(session, version, state, callback)()
        }
        state.registerCancelAction { job.cancel() }
        return state
    }

    /**
     * Creates a translation room. A creation still pending is canceled, and the room installed
     * before is closed once the new one is created, unless a channel still uses it. The callback
     * runs on the main thread unless canceled first.
     */
    @JvmStatic
    fun createRoom(
        roomConfig: TmkTranslationRoomConfig,
        channelConfig: TmkTransChannelConfig,
        callback: CreateRoomCallback
    ): Cancelable {
        val operation = CancelableCallback()
        channelRegistry.swapPendingRoomCreation(operation, TelemetryKind.ROOM)?.cancel()
        val task = CreateRoomTask(
            AuthTokenManager.cachedToken?.userToken,
            roomConfig,
            DialogTracker.create(
                channelConfig.extraParams,
                TranslationLabels.OFFLINE_SDK_TEXT,
                TranslationLabels.labelForMode(roomConfig.mode),
                TranslationLabels.labelForScenario(roomConfig.channelScenario)
            ),
            activeState.begin(),
            channelConfig,
            operation,
            AtomicReference(null),
            AtomicReference(null),
            callback
        )
        val job = CoroutineScope(Dispatchers.IO).launch { task.execute(this) }
        operation.registerCancelAction { job.cancel() }
        return operation
    }

    /**
     * Creates a translation channel, LISTEN or ONE_TO_ONE as [channelConfig]'s scenario says, and
     * starts its workflow log. A creation still pending is canceled and the channel created before
     * is released. The callback runs on the main thread within [options]' timeout unless canceled.
     */
    @JvmStatic
    fun createTranslationChannel(
        channelConfig: TmkTransChannelConfig,
        options: TmkCreateChannelOptions,
        callback: CreateChannelCallback
    ): Cancelable {
        val operation = CancelableCallback()
        val replaced = channelRegistry.replaceChannelCreation(operation, TelemetryKind.DEFAULT)
        replaced.pendingChannelCreation?.cancel()
        replaced.channel?.release()
        val channel = TmkTranslationChannel(channelConfig)
        // Diagnosis switched off leaves the channel without a workflow log.
        runCatching { DiagnosisLauncher.launch(SdkDiagnosisManager, channelConfig) }
        val tracker = DialogTracker.create(
            channelConfig.extraParams,
            TranslationLabels.OFFLINE_SDK_TEXT,
            TranslationLabels.labelForMode(channelConfig.defaultMode),
            TranslationLabels.labelForScenario(channelConfig.scenario)
        )
        val context = runCatching { getContext() }.getOrElse { error ->
            MainThreadDispatcher.runOnMain { callback.onError((error as TmkTranslationException).errorCode, error) }
            return operation
        }
        channel.create(context, options, operation, ChannelCreateCallback(tracker, callback)) { created ->
            if (created == null) channelRegistry.clearPendingChannelCreation(operation, TelemetryKind.DEFAULT)
            else channelRegistry.completeChannelCreation(TelemetryKind.DEFAULT, created, created.config.room, operation).let {
                it.previous?.release()
                // The room the replaced channel used is closed once no slot holds it any more.
                it.previousRoom?.takeIf { old -> old !== it.room && !channelRegistry.isRoomUsedElsewhere(TelemetryKind.DEFAULT, old) }
                    ?.let(::closeRoom)
            }
        }
        return operation
    }

    /** Closes a room the app got from [createRoom]; later locale and speaker updates report 2003002. */
    @JvmStatic
    fun closeRoom(room: TmkTranslationRoom) {
        if (room.joinState() == TmkTranslationRoomJoinState.CLOSED) return
        channelRegistry.detachRoom(TelemetryKind.ROOM, room)
        closeUninstalledRoom(room)
    }

    /** Marks the room closed and asks the backend to close it; the outcome is only logged. */
    private fun closeUninstalledRoom(room: TmkTranslationRoom) {
        room.markClosed()
        CoroutineScope(Dispatchers.IO).launch {
            RoomCloseWorkflow(room.diagnosisExtraParams ?: emptyMap(), room.roomId, room.closeRoomAuthorizationToken).execute()
        }
    }

    /**
     * Closes the room a canceled creation had installed, unless another creation has taken it
     * from the slot (that one releases it) or another slot still holds it.
     */
    private fun releaseInstalledRoom(roomRef: AtomicReference<TmkTranslationRoom?>) {
        val room = roomRef.getAndSet(null) ?: return
        if (channelRegistry.detachRoom(TelemetryKind.ROOM, room) &&
            !channelRegistry.isRoomUsedElsewhere(TelemetryKind.ROOM, room)
        ) {
            closeUninstalledRoom(room)
        }
    }

    /** Cancels, releases and closes what a new room replaced in the [kind] slot. */
    private fun releaseReplacedRuntimeResources(kind: TelemetryKind, replaced: SlotRegistry.ReplacementSnapshot) {
        replaced.pendingChannelCreation?.cancel()
        replaced.channel?.release()
        val room = replaced.room ?: return
        if (!channelRegistry.isRoomUsedElsewhere(kind, room)) closeUninstalledRoom(room)
    }

    /**
     * A non-null online recognize engine selects the online-room product line, otherwise the
     * offline one. Null language codes become empty strings.
     */
    private fun makeRoomTelemetryContext(roomConfig: TmkTranslationRoomConfig): CastTelemetryContext = CastTelemetryContext(
        modeName = if (roomConfig.onlineRecognizeEngine != null) {
            "translation_online_room"
        } else {
            "translation_offline_room"
        },
        sourceLanguage = roomConfig.sourceLang,
        targetLanguage = roomConfig.targetLang
    )

    /**
     * The telemetry session of [mode] (DEFAULT: channels, ROOM: room creation): the current one,
     * given [context], or, when there is none, a new one started with it.
     */
    @JvmStatic
    fun getOrCreateLingCastTelemetry(context: CastTelemetryContext, mode: TelemetryKind = TelemetryKind.DEFAULT): DiagnosisGuard =
        synchronized(channelRegistry) {
            channelRegistry.getTelemetry(mode)?.also {
                it.applyOptions(context)
                channelRegistry.updateTelemetryContext(context, mode)
            } ?: DiagnosisGuard(context).also { channelRegistry.swapTelemetry(mode, it, context) }
        }

    /**
     * Ends the current session of [mode] (its pending traces are reported) and starts a new one with
     * [context]. Each room creation starts its own session, so [mode] defaults to ROOM.
     */
    @JvmStatic
    fun startNewLingCastTelemetrySession(context: CastTelemetryContext, mode: TelemetryKind = TelemetryKind.ROOM): DiagnosisGuard {
        val created = DiagnosisGuard(context)
        synchronized(channelRegistry) { channelRegistry.swapTelemetry(mode, created, context) }?.start()
        return created
    }

    /** Ends [telemetry] and frees its slot, only while it is still the current session of [mode]. */
    @JvmStatic
    fun endAndReleaseLingCastTelemetryIfCurrent(mode: TelemetryKind, telemetry: DiagnosisGuard) {
        if (synchronized(channelRegistry) { channelRegistry.clearTelemetry(mode, telemetry) }) telemetry.start()
    }

    /** Ends the current session of [mode], if there is one, and frees its slot. */
    @JvmStatic
    fun endAndReleaseLingCastTelemetry(mode: TelemetryKind = TelemetryKind.DEFAULT) {
        synchronized(channelRegistry) { channelRegistry.swapTelemetry(mode, null, CastTelemetryContext()) }?.start()
    }

    /** Takes the session a room creation kept in [telemetryRef] and ends it if it is still the current ROOM one. */
    internal fun releaseCreatedTelemetry(telemetryRef: AtomicReference<DiagnosisGuard?>) {
        telemetryRef.getAndSet(null)?.let { endAndReleaseLingCastTelemetryIfCurrent(TelemetryKind.ROOM, it) }
    }

    /**
     * Startup DNS diagnosis of the service host of [url], written to the diagnosis network log
     * (looked up off the caller's thread; a literal address needs no lookup).
     */
    private fun probeStartupDns(url: String) {
        if (!SdkDiagnosisManager.isEnabled()) return
        CoroutineScope(Dispatchers.IO).launch {
            hostProbe({ report, _ -> SdkDiagnosisManager.logDiagnosisNetwork(report) }, url, DnsLookup::resolve)
        }
    }

    /** The config given to [init], or null before it (read by the auth stages). */
    internal val config: TmkTransGlobalConfig?
        get() = globalConfig

    private val authScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val authStateHolder = AuthStateHolder()

    private val authVerifier by lazy {
        AuthVerifier(
            onlineVerifier = VerifyOnlineAuthStage(this),
            offlineCacheVerifier = VerifyOfflineLicenseCacheStage(this),
            offlineLicenseVerifier = RequestOfflineLicenseStage(this),
            tokenProvider = { AuthTokenManager.cachedToken?.userToken },
            offlineCapabilityProvider = { checkNotNull(LicenseAuthManager.cachedLicense) },
        )
    }

    /**
     * Verifies the app's credentials online (a user token), its offline licence (the cached one,
     * else one issued for the token), or both, as [mode] says, and reports on the main thread.
     */
    @JvmStatic
    fun verify(mode: TmkAuthVerifyMode, callback: AuthCallback) {
        authVerifier.verify(mode, null) { summary ->
            authStateHolder.updateOnlineAuthAndToken(summary.online, summary.onlineToken)
            authStateHolder.updateOfflineAuth(summary.offline, summary.offlineCapability)
            val error = summary.rawResult.exceptionOrNull()?.let {
                normalizeError(null, ErrorCodes.AUTHENTICATION_FAILED, it.message.orEmpty(), it)
            }
            MainThreadDispatcher.runOnMain {
                if (error == null) callback.onSuccess() else callback.onError(error.errorCode, error)
            }
        }
    }

    internal fun verifyOnlineAuthStage(listener: (TmkAuthStageCallback) -> Unit) {
        val appContext = runCatching { getContext() }.getOrElse { return listener(Result.failure(it)) }
        val authContext = AuthTokenManager.AuthContext.fromConfig()
        val generation = AuthTokenManager.cacheGeneration.get()
        authScope.launch {
            runTokenRequest(
                AuthTokenManager(authContext), globalConfig?.appId.orEmpty(), globalConfig?.appSecret.orEmpty(),
                generation, appContext, authContext, ResultAuthCallbackAlt(listener),
            )
        }
    }

    internal fun verifyOfflineLicenseCacheStage(listener: (TmkOfflineLicenseCacheVerificationStageCallback) -> Unit) {
        authScope.launch {
            LicenseAuthManager.checkLicense(globalConfig?.appSecret.orEmpty(), listener, System.currentTimeMillis())
        }
    }

    internal fun requestOfflineLicenseStage(listener: (TmkLicenseStageCallback) -> Unit) {
        val callback = ResultAuthCallback(listener)
        authScope.launch {
            val startedAt = System.currentTimeMillis()
            val token = try {
                LicenseAuthManager.tokenProvider.currentToken()
            } catch (e: Exception) {
                return@launch callback.onError(ErrorCodes.AUTHENTICATION_FAILED, e)
            }
            LicenseAuthManager.issueToken(token, globalConfig?.appSecret.orEmpty(), startedAt, callback)
        }
    }
}
