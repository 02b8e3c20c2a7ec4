/*
 * Paces two mono 16-bit PCM streams into stereo frames on one scheduler thread. enqueue checks the
 * kind, trims to whole samples, blocks while the shared byte budget is full, and arms a delayed
 * flushDue. flushDue takes a merged frame under the lock and calls onFrame outside it. finishFlush
 * then schedules the next flush after that frame's playback time, so at most one flush is pending
 * or dispatching. clear bumps generation, which makes stale flushes and waiting producers drop
 * their work.
 */
package app.translation.channel

import android.util.Log
import app.crypto2.StringFogHolder
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * PcmStreamBuffer
 * TTS PCM 节拍器：两路 PCM 分段缓冲，按固定节拍取出并交织为双声道帧后回调。
 */
internal class PcmStreamBuffer(
    minDelayMs: Long = 70L,
    bufferMs: Long = 1000L,
    private val onFrame: (OfflineOneToOneTtsMixedFrame) -> Unit
) {
    /**
     * Clamped to at least 1 ms because it divides targetMs and sets the per-channel frame length.
     */
    private val minDelayMs: Long = minDelayMs.coerceAtLeast(1L)
    /**
     * The buffer budget is never shorter than one frame interval.
     */
    private val bufferMs: Long = bufferMs.coerceAtLeast(this.minDelayMs)
    /**
     * Duration that takeMergedFrame aims for: with the default 70 ms frames, 210 / 70 = 3 frames
     * are joined per callback.
     */
    private val targetMs: Long = 210L
    private val lock = Object()
    /**
     * A single thread runs every flush, so onFrame calls never overlap each other.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        createThread(runnable)
    }
    /**
     * Pending segments for the first kind; the head segment keeps its read offset between frames.
     */
    private val firstSegments = ArrayDeque<Segment>()
    private val secondSegments = ArrayDeque<Segment>()
    /**
     * Non-null only while a flush is queued; scheduleFlush checks it so flushes are never armed
     * twice.
     */
    private var scheduledFlush: ScheduledFuture<*>? = null
    /**
     * True while flushDue holds a frame taken from the queues; it blocks new scheduling until
     * finishFlush runs.
     */
    private var dispatching: Boolean = false
    /**
     * Bumped by clear; scheduled flushes and waiting enqueue calls compare against it and abandon
     * work from an earlier generation.
     */
    private var generation: Long = 0L
    private var frameCounter: Long = 0L
    /**
     * Taken from the first segment queued into empty buffers; later segments with another rate are
     * still framed at this rate.
     */
    private var sampleRate: Int = 16_000
    /**
     * Bytes queued across both channels, counted against the budget checked in enqueue.
     */
    private var bufferedBytes: Int = 0

    fun enqueue(
        kind: String,
        bytes: ByteArray,
        context: OfflineOneToOneTtsFrameContext
    ) {
        // Any kind other than the two strings from StringFogHolder is dropped without being
        // queued.
        if (kind != StringFogHolder.impl.decrypt(
                byteArrayOf(-3, -20, 61, 49),
                byteArrayOf(-111, -119, 91, 69, 61, -89, 101, 21)
            ) &&
            kind != StringFogHolder.impl.decrypt(
                byteArrayOf(-36, -70, 53, -108, -119),
                byteArrayOf(-82, -45, 82, -4, -3, 9, 24, 53)
            )
        ) return
        // Drops a trailing odd byte so only whole 16-bit samples are queued; 5 bytes become 4, and
        // 1 byte is ignored.
        val evenSize = bytes.size - (bytes.size % 2)
        if (evenSize <= 0) return
        val payload = bytes.copyOf(evenSize)
        synchronized(lock) {
            // Budget in bytes is sampleRate * bufferMs / 1000 * 2, e.g. 16000 Hz and 1000 ms give
            // 32000. The wait applies only when something is already queued, so one oversized
            // chunk still enters empty buffers.
            val currentGeneration = generation
            // 缓冲超出上限时等待消费
            while (
                generation == currentGeneration &&
                !executor.isShutdown &&
                (firstSegments.isNotEmpty() || secondSegments.isNotEmpty()) &&
                bufferedBytes + payload.size >
                max(2L, max(1, context.sampleRate) * bufferMs / 1000L * 2L)
                    .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            ) {
                try {
                    // Timed wait, woken early by takeFrom or clear; the loop rechecks all exit
                    // conditions after each wake.
                    lock.wait(50L)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag and discards this payload.
                    Thread.currentThread().interrupt()
                    return
                }
            }
            // A clear or shutdown during the wait means the payload is dropped.
            if (generation != currentGeneration || executor.isShutdown) return
            if (firstSegments.isEmpty() && secondSegments.isEmpty()) {
                sampleRate = context.sampleRate.coerceAtLeast(1)
            }
            val segment = Segment(context = context, data = payload)
            if (kind == StringFogHolder.impl.decrypt(
                    byteArrayOf(109, -20, 10, -49),
                    byteArrayOf(1, -119, 108, -69, -96, -39, 2, 28)
                )
            ) {
                firstSegments.addLast(segment)
            } else if (kind == StringFogHolder.impl.decrypt(
                    byteArrayOf(13, 19, -122, 39, -117),
                    byteArrayOf(127, 122, -31, 79, -1, -35, 0, -53)
                )
            ) {
                secondSegments.addLast(segment)
            }
            // The payload is added to bufferedBytes even if kind matched neither branch above.
            bufferedBytes += payload.size
            // Only the first data after idle arms a flush; later flushes are chained by
            // finishFlush.
            if (scheduledFlush == null && !dispatching && !executor.isShutdown) {
                scheduleFlush(this.minDelayMs)
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            // Invalidates the pending flush and wakes blocked producers so they return without
            // queuing.
            generation += 1
            scheduledFlush?.cancel(false)
            scheduledFlush = null
            firstSegments.clear()
            secondSegments.clear()
            bufferedBytes = 0
            frameCounter = 0L
            sampleRate = 16_000
            lock.notifyAll()
        }
    }

    fun scheduleFlush(delayMs: Long) {
        // Callers hold the lock; the captured generation lets flushDue ignore a run armed before a
        // clear.
        if (scheduledFlush != null || dispatching || executor.isShutdown) return
        val currentGeneration = generation
        val safeDelayMs = delayMs.coerceAtLeast(minDelayMs)
        scheduledFlush = executor.schedule(
            { flushDue(currentGeneration) },
            safeDelayMs,
            TimeUnit.MILLISECONDS
        )
    }

    fun flushDue(currentGeneration: Long) {
        val batch: OfflineOneToOneTtsMixedFrame?
        synchronized(lock) {
            // A flush armed before clear does nothing; finishFlush of the running dispatch
            // reschedules for the new generation.
            if (currentGeneration != generation) return
            scheduledFlush = null
            dispatching = true
            batch = takeMergedFrame()
        }
        // An empty take still goes through finishFlush so dispatching is reset.
        if (batch == null) {
            finishFlush(currentGeneration, null)
            return
        }
        // A throwing callback is logged and the pacing loop continues.
        try {
            onFrame(batch)
        } catch (e: Throwable) {
            Log.e(TAG, "TTS PCM callback failed: generation=$currentGeneration frameId=${batch.frameId} bytes=${batch.data.size}", e)
        } finally {
            finishFlush(currentGeneration, batch)
        }
    }

    fun finishFlush(
        currentGeneration: Long,
        batch: OfflineOneToOneTtsMixedFrame?
    ) {
        synchronized(lock) {
            dispatching = false
            // clear happened during the callback: a fresh flush is armed under the new generation
            // in case new data arrived.
            if (currentGeneration != generation) {
                if (scheduledFlush == null && !executor.isShutdown) scheduleFlush(minDelayMs)
                return
            }
            // No data left: the chain stops, and the next enqueue arms a new flush.
            if (firstSegments.isEmpty() && secondSegments.isEmpty()) {
                scheduledFlush?.cancel(false)
                scheduledFlush = null
                return
            }
            val delayMs = batch?.let {
                // 按本帧播放时长（双声道 16 位）推迟下一次输出
                val bytesPerSecond = max(1, it.sampleRate) * 2 * 2L
                // Rounded-up playback time of stereo 16-bit data: 13440 bytes at 16000 Hz is
                // 13440000 / 64000 = 210 ms.
                val playbackMs = ((it.data.size * 1000L) + bytesPerSecond - 1L) / bytesPerSecond
                max(minDelayMs, playbackMs)
            } ?: minDelayMs
            scheduleFlush(delayMs)
        }
    }

    fun takeFrame(): OfflineOneToOneTtsMixedFrame? {
        if (firstSegments.isEmpty() && secondSegments.isEmpty()) return null
        val activeSampleRate = sampleRate.coerceAtLeast(1)
        // Bytes per channel for one minDelayMs slice: 16000 * 70 / 1000 = 1120 samples, times 2 =
        // 2240 bytes.
        val frameBytes = max(1, (activeSampleRate * minDelayMs / 1000L).toInt()) * 2
        val firstTake = takeFrom(firstSegments, frameBytes)
        val secondTake = takeFrom(secondSegments, frameBytes)
        // Both queues held only exhausted segments, so no frame is built and frameCounter is not
        // advanced.
        if (firstTake == null && secondTake == null) return null
        frameCounter += 1

        // 两路 16 位单声道样本交织为双声道帧
        val firstData = firstTake?.data ?: ByteArray(0)
        val secondData = secondTake?.data ?: ByteArray(0)
        val firstSamples = firstData.size / 2
        val secondSamples = secondData.size / 2
        val outputSamples = maxOf(firstSamples, secondSamples)
        val mixed = if (outputSamples <= 0) {
            ByteArray(0)
        } else {
            // Four bytes per stereo sample: first channel left, second right. A shorter or missing
            // channel leaves its slots at zero, giving silence.
            val output = ByteArray(outputSamples * 4)
            var writeIndex = 0
            for (sampleIndex in 0 until outputSamples) {
                val byteIndex = sampleIndex * 2
                if (sampleIndex < firstSamples) {
                    output[writeIndex] = firstData[byteIndex]
                    output[writeIndex + 1] = firstData[byteIndex + 1]
                }
                if (sampleIndex < secondSamples) {
                    output[writeIndex + 2] = secondData[byteIndex]
                    output[writeIndex + 3] = secondData[byteIndex + 1]
                }
                writeIndex += 4
            }
            output
        }
        return OfflineOneToOneTtsMixedFrame(
            frameId = frameCounter,
            data = mixed,
            sampleRate = sampleRate,
            firstChannel = firstTake?.let {
                OfflineOneToOneTtsMixedChannelFrame(
                    channel = StringFogHolder.impl.decrypt(
                        byteArrayOf(115, -103, -64, -91),
                        byteArrayOf(31, -4, -90, -47, -102, -20, 16, 30)
                    ),
                    context = it.context,
                    isLast = it.isLast
                )
            },
            secondChannel = secondTake?.let {
                OfflineOneToOneTtsMixedChannelFrame(
                    channel = StringFogHolder.impl.decrypt(
                        byteArrayOf(-83, -101, 40, -32, -68),
                        byteArrayOf(-33, -14, 79, -120, -56, -69, -65, -86)
                    ),
                    context = it.context,
                    isLast = it.isLast
                )
            }
        )
    }

    fun takeMergedFrame(): OfflineOneToOneTtsMixedFrame? {
        val firstFrame = takeFrame() ?: return null
        // Integer division, so a minDelayMs above targetMs yields one frame with no merging.
        val mergeFrameCount = max(1L, targetMs / minDelayMs).toInt()
        if (mergeFrameCount <= 1) return firstFrame
        // A frame that ends a segment is returned alone so the segment end is not hidden inside a
        // larger batch.
        if ((listOfNotNull(firstFrame.firstChannel, firstFrame.secondChannel)).any { it.isLast }) {
            // 段尾帧不与后续帧合并
            return firstFrame
        }
        var accumulatedData = firstFrame.data
        var lastFrame: OfflineOneToOneTtsMixedFrame = firstFrame
        for (mergedCount in 1 until mergeFrameCount) {
            // An empty take is skipped, so a merged frame can hold fewer than mergeFrameCount
            // slices.
            val nextFrame = takeFrame() ?: continue
            val mergedBuffer = ByteArray(accumulatedData.size + nextFrame.data.size)
            System.arraycopy(accumulatedData, 0, mergedBuffer, 0, accumulatedData.size)
            System.arraycopy(nextFrame.data, 0, mergedBuffer, accumulatedData.size, nextFrame.data.size)
            accumulatedData = mergedBuffer
            lastFrame = OfflineOneToOneTtsMixedFrame(
                frameId = nextFrame.frameId,
                data = accumulatedData,
                sampleRate = lastFrame.sampleRate,
                firstChannel = nextFrame.firstChannel ?: lastFrame.firstChannel,
                secondChannel = nextFrame.secondChannel ?: lastFrame.secondChannel
            )
            // 任一声道段尾到达后停止拼接
            if ((listOfNotNull(nextFrame.firstChannel, nextFrame.secondChannel)).any { it.isLast }) {
                break
            }
        }
        return lastFrame
    }

    fun takeFrom(
        source: ArrayDeque<Segment>,
        byteCount: Int
    ): ChannelTake? {
        while (source.isNotEmpty()) {
            // Segments with nothing left are discarded and the loop moves on to the next one.
            val segment = source.removeFirst()
            val remaining = segment.data.size - segment.offset
            val take = minOf(byteCount, remaining.coerceAtLeast(0))
            if (take <= 0) continue
            val output = ByteArray(take)
            System.arraycopy(segment.data, segment.offset, output, 0, take)
            segment.offset += take
            // Frees budget and wakes producers blocked in enqueue.
            bufferedBytes = (bufferedBytes - take).coerceAtLeast(0)
            lock.notifyAll()
            val finished = segment.data.size - segment.offset <= 0
            if (!finished) {
                // A partially read segment goes back to the front so its remaining bytes are read
                // next.
                source.addFirst(segment)
            }
            return ChannelTake(
                data = output,
                context = segment.context,
                isLast = finished
            )
        }
        return null
    }

    /**
     * offset is mutated in place by takeFrom, so a segment must stay in only one queue.
     */
    data class Segment(
        val context: OfflineOneToOneTtsFrameContext,
        val data: ByteArray,
        var offset: Int = 0
    )

    data class ChannelTake(
        val data: ByteArray,
        val context: OfflineOneToOneTtsFrameContext,
        val isLast: Boolean
    )

    companion object {
        val TAG = StringFogHolder.impl.decrypt(
            byteArrayOf(85, 55, -7, -124, -30, -3, 56, 36, 116, 52, -53, -121, -60, -3, 56, 63, 110, 34, -46, -127, -13, -10, 47),
            byteArrayOf(26, 81, -97, -24, -117, -109, 93, 107)
        )

        /**
         * Daemon so the scheduler thread does not keep the process alive.
         */
        fun createThread(runnable: Runnable): Thread {
            return Thread(runnable, TAG).apply {
                isDaemon = true
            }
        }
    }
}
