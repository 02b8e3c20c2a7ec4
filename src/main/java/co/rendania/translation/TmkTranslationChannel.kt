/*
 * A translation channel as the app holds it. TmkTranslationSDK.createTranslationChannel builds one
 * and sets it up; the app then starts it (or joins a room's dialog with it), pushes audio, updates
 * the room and finally stops and releases it. Results, TTS audio, events and state changes reach
 * translationListener on the main thread (TTS audio on the thread the config names).
 */
package co.rendania.translation

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.cancel.CancelableCallback
import app.cancel.MainThreadDispatcher
import app.cancel.ThreadedTranslationListener
import app.crypto2.OnceChannelCallback
import app.translation.channel.ChannelEventHandler
import app.translation.channel.ChannelStateDispatcher
import app.translation.channel.TranslationChannelEngine
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class TmkTranslationChannel internal constructor(internal val config: TmkTransChannelConfig) {

    internal val engine = TranslationChannelEngine()
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val started = AtomicBoolean(false)

    /** Receives this channel's results, TTS audio, errors, events and state changes. */
    var translationListener: TmkTranslationListener? = null
        set(value) {
            field = value
            engine.callback = value?.let { ThreadedTranslationListener(it, config.ttsAudioCallbackThread) }
            engine.resultArena?.listener = engine.callback
        }

    init {
        engine.resultArena = ChannelEventHandler()
        engine.stateMachine = ChannelStateDispatcher(
            { engine.callback },
            { message, level -> SdkDiagnosisManager.logWorkflow(config.extraParams, TranslationChannelEngine.TAG, message, level) },
        )
    }

    /**
     * Sets the engine up within [options]' timeout and reports once to [callback] on the main
     * thread, unless [operation] is canceled first; [done] runs with the outcome (the channel when
     * it was set up, null otherwise).
     */
    internal fun create(
        context: Context,
        options: TmkCreateChannelOptions,
        operation: CancelableCallback,
        callback: CreateChannelCallback,
        done: (TmkTranslationChannel?) -> Unit,
    ) {
        val reported = AtomicBoolean(false)
        val fail: (Int, String) -> Unit = { code, message ->
            if (reported.compareAndSet(false, true)) {
                done(null)
                release()
                if (!operation.isCanceled()) callback.onError(code, TmkTranslationException.wrap(code, message, null))
            }
        }
        val timeout = Runnable { fail(2001107, "create channel timed out after ${options.timeoutMs} ms") }
        operation.registerCancelAction {
            mainHandler.removeCallbacks(timeout)
            if (reported.compareAndSet(false, true)) { done(null); release() }
        }
        mainHandler.postDelayed(timeout, options.timeoutMs)
        engine.init(context, config, {
            mainHandler.removeCallbacks(timeout)
            if (reported.compareAndSet(false, true)) {
                done(this)
                if (!operation.isCanceled()) callback.onSuccess(this) else release()
            }
        }, { code, message ->
            mainHandler.removeCallbacks(timeout)
            MainThreadDispatcher.runOnMain { fail(code, message) }
        })
    }

    /** Starts the channel: creates its dialog and connects it, then runs. */
    @JvmOverloads
    fun start(onSuccess: (() -> Unit)? = null, onError: ((Int, String) -> Unit)? = null) {
        started.set(true)
        engine.start(OnceChannelCallback(this, onSuccess, onError))
    }

    /**
     * Joins a room's existing dialog (the response of the room's creation) instead of creating one,
     * then runs the channel.
     */
    @JvmOverloads
    fun joinRoom(
        response: TmkTranslationRoomDialogResponse,
        onSuccess: (() -> Unit)? = null,
        onError: ((Int, String) -> Unit)? = null,
    ): Cancelable {
        started.set(true)
        config.room?.markJoining()
        return engine.joinRoom(response, OnceChannelCallback(this, {
            config.room?.markJoined()
            engine.start()
            onSuccess?.invoke()
        }, { code, message ->
            config.room?.markJoinFailed()
            onError?.invoke(code, message)
        }))
    }

    /** Pushes PCM audio; [parameters] carries the frame's trace metadata when there is any. */
    @JvmOverloads
    fun pushAudio(data: ByteArray, parameters: ByteArray? = null) {
        engine.pushAudio(data, config.effectiveChannelNum, parameters)
    }

    fun updateScenario(scenario: TmkRoomScenario, callback: ActionCallback): Cancelable {
        val cancelable = CancelableCallback()
        engine.updateScenario(scenario, cancelable, { callback.onSuccess(Result.Builder().setIsLast(true).build()) }) { code, message ->
            callback.onError(code, TmkTranslationException.wrap(code, message, null))
        }
        return cancelable
    }

    fun updateRoomLocale(sourceLocales: List<String>, targetLocales: List<String>, callback: ActionCallback): Cancelable {
        val cancelable = CancelableCallback()
        updateRoomLocaleInternal(sourceLocales, targetLocales, cancelable, callback)
        return cancelable
    }

    fun updateSpeaker(speakers: List<TmkSpeaker>, callback: ActionCallback): Cancelable {
        val cancelable = CancelableCallback()
        updateSpeakerInternal(speakers, cancelable, callback)
        return cancelable
    }

    internal fun updateRoomLocaleInternal(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        cancelable: CancelableCallback,
        callback: ActionCallback,
    ) {
        engine.updateRoomLocale(sourceLocales, targetLocales, cancelable, { callback.onSuccess(Result.Builder().setIsLast(true).build()) }) { code, message ->
            callback.onError(code, TmkTranslationException.wrap(code, message, null))
        }
    }

    internal fun updateSpeakerInternal(speakers: List<TmkSpeaker>, cancelable: Cancelable, callback: ActionCallback) {
        engine.updateSpeaker(speakers, cancelable, callback)
    }

    /** Stops the channel: leaves its dialog and stops playback. */
    fun stop() {
        started.set(false)
        engine.stop()
    }

    /** Releases the channel; it can't be used afterwards. */
    fun release() {
        started.set(false)
        engine.release()
        unregisterOnMainThread()
    }

    /** Lists the channel among the running ones and makes it its room's active channel. */
    internal fun registerOnMainThread() = MainThreadDispatcher.runOnMain {
        channelList.addIfAbsent(this)
        config.room?.activeChannel = this
    }

    internal fun unregisterOnMainThread() = MainThreadDispatcher.runOnMain {
        channelList.remove(this)
        config.room?.let { if (it.activeChannel === this) it.activeChannel = null }
    }

    companion object {
        /** The channels that started successfully and are not released. */
        internal val channelList = CopyOnWriteArrayList<TmkTranslationChannel>()
    }
}
