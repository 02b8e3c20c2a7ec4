/*
 * Wraps a TmkTranslationListener so that recognition, translation, error, event and state
 * callbacks reach the delegate on the main thread through MainThreadDispatcher. Audio frames go
 * either to the main thread (MAIN) or to one daemon background thread (BACKGROUND). In background
 * mode, frames from non-ONLINE engines are throttled by a fair semaphore of four permits. The
 * calling thread blocks until a permit is free, and the queued task returns it when it finishes.
 * The running flag and the generation counter are checked both before queueing and inside the
 * task, so a frame is skipped if either changes in between.
 */
package app.cancel

import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.TmkTTSAudioCallbackThread
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import app.crypto2.StringFogHolder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 将监听回调切换到主线程；onAudioDataReceive 按 TmkTTSAudioCallbackThread 投递到主线程（MAIN）
 * 或单个后台守护线程。
 */
internal class ThreadedTranslationListener(
    private val delegate: TmkTranslationListener,
    thread: TmkTTSAudioCallbackThread = TmkTTSAudioCallbackThread.MAIN,
) : TmkTranslationListener {

    /**
     * Captured for each frame: the generation at enqueue time, and whether this frame took a
     * permit, so that only frames which acquired a permit release one.
     */
    private data class TtsAudioCallbackTicket(val generation: Long, val usesBackpressure: Boolean)

    private val running = AtomicBoolean(true)
    /**
     * A task compares its ticket's generation with this counter and skips delivery when they
     * differ.
     */
    private val generation = AtomicLong(0L)

    /**
     * In MAIN mode this is null and audio goes through MainThreadDispatcher. BACKGROUND uses a
     * single daemon thread, so frames run one at a time in submission order and the thread does
     * not keep the process alive.
     */
    private val executor: ExecutorService? = when (thread) {
        TmkTTSAudioCallbackThread.MAIN -> null
        TmkTTSAudioCallbackThread.BACKGROUND ->
            Executors.newSingleThreadExecutor { r ->
                Thread(
                    r,
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(8, 87, -92, -81, 53, 82, -58, -122, 31, 91, -93, -18, 35, 71, -42, -64),
                        byteArrayOf(124, 58, -49, -126, 65, 38, -75, -85),
                    ),
                ).apply { isDaemon = true }
            }
    }

    /** 限流仅在「有 executor 且当前引擎不是在线」时启用。 */
    private val ttsSendSemaphore: Semaphore? = if (executor != null) {
        // Fair mode hands permits to blocked callers in the order they arrived.
        Semaphore(TTS_SEND_UNPACED_INFLIGHT_CAP, true)
    } else {
        null
    }

    /**
     * Like the other non-audio callbacks, this runs inline when already on the main thread;
     * otherwise it is posted and runs later.
     */
    override fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {
        MainThreadDispatcher.runOnMain { delegate.onRecognized(engine, result, isFinal) }
    }

    override fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {
        MainThreadDispatcher.runOnMain { delegate.onTranslate(engine, result, isFinal) }
    }

    override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, data: ByteArray, length: Int) {
        // Frames that arrive after running is cleared are dropped without taking a permit.
        if (!running.get()) return
        // 仅当存在 executor 且当前引擎不是在线通道时才启用限流；其余情况直接投递。
        val protect = executor != null && engine?.type != EngineType.ONLINE
        // For example, BACKGROUND mode with an ONLINE engine gives protect false, so the frame is
        // queued with no permit and no wait.
        val sem = if (protect) ttsSendSemaphore else null
        if (sem != null) {
            var acquired = false
            try {
                // Waits in 50 ms slices rather than indefinitely, so a cleared running flag is
                // noticed within one slice. With four tasks already in flight, the caller stays in
                // this loop.
                while (running.get() && !acquired) {
                    acquired = sem.tryAcquire(
                        TTS_SEND_UNPACED_ACQUIRE_WAKEUP_MS,
                        TimeUnit.MILLISECONDS,
                    )
                }
            } catch (_: InterruptedException) {
                // Restores the interrupt status that tryAcquire cleared, then drops the frame.
                Thread.currentThread().interrupt()
                return
            }
            // Reached when running turned false before a permit was won.
            if (!acquired) return
            // Running changed after the permit was taken, so returning it keeps the in-flight
            // count balanced.
            if (!running.get()) {
                sem.release()
                return
            }
        }
        val ticket = TtsAudioCallbackTicket(generation.get(), protect)
        val task: () -> Unit = {
            try {
                // 仅在仍运行且代次未变时回调
                if (running.get() && generation.get() == ticket.generation) {
                    delegate.onAudioDataReceive(engine, result, data, length)
                }
            } finally {
                // This sits in finally so that a throwing delegate still frees its permit.
                if (ticket.usesBackpressure) ttsSendSemaphore?.release()
            }
        }
        if (executor != null) {
            try {
                // A rejected task never runs its finally, so the catch below must return the
                // permit itself.
                executor.execute { task() }
            } catch (_: RejectedExecutionException) {
                // 执行器拒绝任务：丢弃该帧并归还许可
                if (ticket.usesBackpressure) ttsSendSemaphore?.release()
            }
        } else {
            // In MAIN mode this may deliver the frame synchronously on the caller when it is
            // already the main thread.
            MainThreadDispatcher.runOnMain(task)
        }
    }

    override fun onError(code: Int, message: String) {
        MainThreadDispatcher.runOnMain { delegate.onError(code, message) }
    }

    override fun onEvent(event: String, info: Any?) {
        MainThreadDispatcher.runOnMain { delegate.onEvent(event, info) }
    }

    override fun onStateChanged(engine: AbstractChannelEngine?, state: TmkTranslationChannelStateSnapshot) {
        MainThreadDispatcher.runOnMain {
            delegate.onStateChanged(engine, state)
        }
    }

    companion object {
        /** TTS 音频回调的并发在途上限 */
        private const val TTS_SEND_UNPACED_INFLIGHT_CAP = 4
        /**
         * Length of each tryAcquire wait, in milliseconds.
         */
        private const val TTS_SEND_UNPACED_ACQUIRE_WAKEUP_MS = 50L
    }
}
