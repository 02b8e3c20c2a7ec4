/*
 * Keeps the latest channel state snapshot under a lock, filters out repeated or stale transitions,
 * and hands accepted snapshots to a callback, the logger and then the listener on the main thread.
 * updateState decides under the lock whether the new snapshot replaces the current one, and the
 * side effects run only after that. postDispatch either delivers at once on the main thread or
 * posts delivery there. dispatchToListener checks again before delivery, so a snapshot replaced in
 * the meantime is dropped. The listener is fetched through the provider at delivery time, so it
 * may be null or differ between calls.
 */
package app.translation.channel

import android.os.Handler
import android.os.Looper
import app.crypto2.StringFogHolder
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot

/**
 * Channel 状态机与通知链路。
 * 负责去重、日志以及切主线程分发。
 */
class ChannelStateDispatcher(
    private val listenerProvider: () -> TmkTranslationListener?,
    private val errorLogger: (String, Char) -> Unit,
    private val snapshotCallback: (TmkTranslationChannelStateSnapshot) -> Unit = { Unit },
) {
    // Guards every read and write of currentSnapshot, since updateState may run on any thread
    // while delivery happens on the main thread.
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    // Starts as IDLE with reason NONE; fields not passed here take the snapshot class's default
    // values.
    private var currentSnapshot: TmkTranslationChannelStateSnapshot =
        TmkTranslationChannelStateSnapshot(
            state = TmkTranslationChannelState.IDLE,
            reason = TmkTranslationChannelStateReason.NONE,
            message = StringFogHolder.impl.decrypt(
                byteArrayOf(-104, 101, -15, 43, 23, -128, 21, 39, -110, 105, -4, 32),
                byteArrayOf(-5, 13, -112, 69, 121, -27, 121, 7),
            ),
        )

    fun getCurrentSnapshot(): TmkTranslationChannelStateSnapshot = synchronized(lock) {
        currentSnapshot
    }

    // Returns the built snapshot even when it was rejected, so the return value alone does not
    // show whether it became current.
    fun updateState(
        engine: AbstractChannelEngine,
        state: TmkTranslationChannelState,
        reason: TmkTranslationChannelStateReason,
        code: Int? = null,
        message: String,
        isRecoverable: Boolean = true,
        dispatch: Boolean = true,
    ): TmkTranslationChannelStateSnapshot {
        val snapshot = TmkTranslationChannelStateSnapshot(
            state = state,
            reason = reason,
            code = code,
            message = message,
            isRecoverable = isRecoverable,
        )
        // The rejection checks and the replacement happen in one locked block, so two threads
        // cannot both accept transitions from the same previous snapshot.
        val shouldProceed = synchronized(lock) {
            val previous = currentSnapshot
            // An exact repeat of all five fields is dropped without any log.
            if (
                previous.state == state &&
                previous.reason == reason &&
                previous.code == code &&
                previous.message == message &&
                previous.isRecoverable == isRecoverable
            ) {
                return@synchronized false
            }
            // A second RUNNING/STARTED is dropped even when code, message or recoverability
            // differ, for example a new message after the channel already reported started.
            if (
                previous.state == TmkTranslationChannelState.RUNNING &&
                state == TmkTranslationChannelState.RUNNING &&
                previous.reason == TmkTranslationChannelStateReason.STARTED &&
                reason == TmkTranslationChannelStateReason.STARTED
            ) {
                errorLogger(
                    "ignore duplicate running state reason=${reason.rawValue} message=$message",
                    'W',
                )
                return@synchronized false
            }
            // Drops a STARTING update with RTC_CONNECTING or RTC_CONNECTED while the current
            // snapshot is IDLE/NONE with one particular message; that message is compared by value
            // against previous.message.
            if (
                previous.state == TmkTranslationChannelState.IDLE &&
                previous.reason == TmkTranslationChannelStateReason.NONE &&
                previous.message == StringFogHolder.impl.decrypt(
                    byteArrayOf(-95, 55, 113, -91, -84, 116, -48, -104, -88, 48, 121, -91, -89, 117),
                    byteArrayOf(-62, 95, 16, -53, -62, 17, -68, -72),
                ) &&
                state == TmkTranslationChannelState.STARTING &&
                (
                    reason == TmkTranslationChannelStateReason.RTC_CONNECTING ||
                        reason == TmkTranslationChannelStateReason.RTC_CONNECTED
                    )
            ) {
                errorLogger(
                    "ignore stale prepared join state=${state.rawValue} reason=${reason.rawValue} after joined message=$message",
                    'W',
                )
                return@synchronized false
            }
            // Once the channel is RUNNING, RECONNECTING or DEGRADED, any STARTING update is
            // ignored; for example RECONNECTING followed by STARTING/RTC_CONNECTED keeps
            // RECONNECTING.
            val activeState = previous.state == TmkTranslationChannelState.RUNNING ||
                previous.state == TmkTranslationChannelState.RECONNECTING ||
                previous.state == TmkTranslationChannelState.DEGRADED
            if (
                activeState &&
                state == TmkTranslationChannelState.STARTING
            ) {
                errorLogger(
                    "ignore stale state=${state.rawValue} reason=${reason.rawValue} after active state=${previous.state.rawValue} message=$message",
                    'W',
                )
                return@synchronized false
            }
            currentSnapshot = snapshot
            true
        }
        // Callback, log and dispatch run outside the lock, so caller code cannot block other
        // updates; FAILED logs at level 'E' and every other state at 'I'.
        if (shouldProceed) {
            snapshotCallback(snapshot)
            errorLogger(
                "state=${state.rawValue} reason=${reason.rawValue} code=$code recoverable=$isRecoverable message=$message",
                if (state == TmkTranslationChannelState.FAILED) 'E' else 'I',
            )
            // With dispatch false the snapshot still becomes current and reaches snapshotCallback,
            // but the listener hears of it only if postDispatch is called later.
            if (dispatch) {
                postDispatch(engine, snapshot)
            }
        }
        return snapshot
    }

    // On the main thread delivery is synchronous and the listener runs before this returns; from
    // any other thread it is queued and runs later.
    fun postDispatch(
        engine: AbstractChannelEngine,
        snapshot: TmkTranslationChannelStateSnapshot,
    ) {
        val runnable = Runnable {
            dispatchToListener(snapshot, engine)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    private fun dispatchToListener(
        snapshot: TmkTranslationChannelStateSnapshot,
        engine: AbstractChannelEngine,
    ) {
        // Identity is checked, not equality: if another update replaced currentSnapshot before
        // this runnable ran, the older snapshot is not delivered, so the listener sees only the
        // latest state.
        val isCurrent = synchronized(lock) {
            currentSnapshot === snapshot
        }
        if (!isCurrent) {
            errorLogger(
                "ignore stale dispatch state=${snapshot.state.rawValue} reason=${snapshot.reason.rawValue} message=${snapshot.message}",
                'W'
            )
            return
        }
        // With no listener the update is skipped and is not retried.
        listenerProvider()?.onStateChanged(engine, snapshot)
    }
}
