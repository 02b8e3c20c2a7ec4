/*
 * Runs a blocking, clock-paced loop that pulls playback audio from a FrameReader and passes each
 * buffer to frameListener. startPulling owns the loop on the calling thread and keeps running,
 * startTimeMs, pulledFrames and frameBytes as singleton state. stop clears the listener and drops
 * running, which ends the loop at its next flag check. Because running is claimed with
 * compareAndSet and each loop checks that it is still the latest one, only one loop runs at a time. Each pass works out how many frames wall-clock
 * time calls for, then pulls them into one buffer.
 */
package playback

import app.crypto2.StringFogHolder
import app.privacy.LogForwarder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 播放音频按时间戳定时拉取，并支持帧对象池以减少 GC
 */
object PlaybackAudioPuller {
    private val TAG = StringFogHolder.Decryptor.decrypt(
        byteArrayOf(
            -30, -35, 61, -56, 91,
            -37, -89, 59, -35, -18,
            35, -59, 119, -53, -114,
            51, -36, -55, 54, -63, 104,
        ),
        byteArrayOf(-78, -88, 81, -92, 26, -82, -61, 82),
    )

    /**
     * Set by startPulling's compareAndSet and cleared by stop, by the invalid-size path or by a
     * loop that ends by itself; the loop runs only while it is true.
     */
    private val running = AtomicBoolean(false)
    /**
     * Taken by each loop at its start; a loop whose number is no longer current has been replaced
     * by a later start and ends at its next flag check.
     */
    private val loopNumber = AtomicInteger(0)
    /**
     * Wall-clock base for the loop; elapsed time since it, divided by the frame duration, gives
     * how many frames should have been pulled by now.
     */
    private var startTimeMs = 0L
    /**
     * Frames already handed out since startTimeMs; subtracting it from the target frame count
     * gives the backlog to pull.
     */
    private var pulledFrames = 0L

    /**
     * Maps a frame count to spare buffers of that many frames; read and cleared only under
     * poolLock.
     */
    private val framePool = mutableMapOf<Int, MutableList<ByteArray>>()
    private val poolLock = Any()

    /**
     * Bytes per frame for the current loop, fixed when the loop starts.
     */
    private var frameBytes = 0

    var frameListener: FrameListener? = null

    /**
     * 启动一个循环，定时拉取播放音频数据并分发给监听者。
     *
     * 该方法在调用线程上运行（会阻塞，应在单独线程中调用）。
     *
     * @param reader 提供原生拉取帧数据的接口实现
     * @param sampleRateHz 采样率（Hz）
     * @param channels 声道数
     * @param frameDurationMs 每帧时长（毫秒）
     * @param expectedFrameBytes 可指定每帧字节数，若 null 则根据采样率/声道/时长计算
     */
    fun startPulling(
        reader: FrameReader,
        frameDurationMs: Int,
        sampleRateHz: Int,
        channels: Int,
        expectedFrameBytes: Int?,
    ) {
        LogForwarder.debug(
            TAG,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(
                    24, -40, 2, 87,
                    73, -30, 104, -115,
                    107, -4, 22, 73,
                    81, -54, 115, -114,
                    34, -61, 37, 87,
                    92, -26, 99, -89,
                    42, -62, 2, 66,
                    88, -7, 40,
                ),
                byteArrayOf(75, -84, 99, 37, 61, -117, 6, -22),
            ),
        )
        if (running.compareAndSet(false, true)) {
            val loop = loopNumber.incrementAndGet()
            startTimeMs = System.currentTimeMillis()
            // Reset before the loop so a new start does not count frames pulled by an earlier one.
            pulledFrames = 0L

            // 每样本 2 字节
            frameBytes = expectedFrameBytes
                ?: (sampleRateHz * 2 * channels * frameDurationMs / 1000)

            // frameBytes is expectedFrameBytes, or sampleRateHz × 2 × channels × frameDurationMs /
            // 1000: 16000 Hz, 1 channel and 20 ms give 640, and 44100 Hz give 1764. A non-positive
            // duration would break the division below and a non-positive size the buffer, so
            // running is released and the method returns.
            if (frameDurationMs <= 0 || frameBytes <= 0) {
                LogForwarder.error(
                    TAG,
                    StringFogHolder.Decryptor.decrypt(
                        byteArrayOf(
                            63, 75, -79, -61,
                            -6, 41, 49, -98,
                            23, 80, -93, -53,
                            -7, 96, 37, -33,
                            4, 68, -86, -57,
                            -30, 37, 39, -51,
                            86, 87, -94, -47,
                            -29, 44, 33, -41,
                            24, 66, -25, -53,
                            -8, 96, 47, -37,
                            4, 74, -25, -46,
                            -9, 35, 62, -33,
                            17, 64, -25, -47,
                            -1, 58, 48, -112,
                        ),
                        byteArrayOf(118, 37, -57, -94, -106, 64, 85, -66),
                    ),
                )
                running.set(false)
                return
            }

            while (running.get() && loopNumber.get() == loop) {
                val now = System.currentTimeMillis()
                val elapsed = now - startTimeMs
                // With 20 ms frames, 105 ms elapsed gives 5 target frames; if 3 were already
                // pulled, this pass pulls 2 frames into one buffer. The backlog taken per pass is
                // capped at 3000 frames.
                val targetFrames = elapsed / frameDurationMs
                val framesToPull = (targetFrames - pulledFrames).coerceAtMost(3000).toInt()
                if (targetFrames - pulledFrames > 0 && framesToPull > 0) {
                    val pullSize = frameBytes * framesToPull
                    // A negative product from Int overflow ends the loop instead of allocating.
                    if (pullSize < 0) {
                        LogForwarder.error(
                            TAG,
                            "Calculated pullSize $pullSize exceeds Int.MAX_VALUE or became negative.",
                        )
                        break
                    }

                    // 仅复用 1~5 帧大小的缓冲区
                    val requiredFrames = pullSize / frameBytes
                    // Buffers are taken from the end of the matching list under poolLock, because
                    // stop may clear the pool from another thread; a miss allocates a new array of
                    // pullSize bytes.
                    val buffer = synchronized(poolLock) {
                        (if (requiredFrames in 1..5) framePool[requiredFrames] else null)?.let { list ->
                            if (list.isNotEmpty()) list.removeAt(list.size - 1) else null
                        }
                    } ?: ByteArray(pullSize)
                    // Any nonzero return code counts as failure and ends the loop; the buffer
                    // reaches frameListener only after a zero return.
                    val ret = reader.pullPlaybackAudioFrame(buffer, pullSize)
                    if (ret != 0) {
                        LogForwarder.error(TAG, "pullPlaybackAudioFrame failed, ret: $ret")
                        break
                    }
                    frameListener?.onFrame(buffer)
                    // Advances by the frames just delivered, so if onFrame is slow the next pass
                    // sees more elapsed time and pulls a larger buffer to catch up.
                    pulledFrames += framesToPull
                }
                try {
                    // The sleep only sets the pace; how many frames each pass pulls comes from the
                    // elapsed-time arithmetic.
                    Thread.sleep(frameDurationMs.toLong())
                } catch (e: InterruptedException) {
                    // The interrupt flag is restored so callers up the stack can still see it,
                    // then the loop exits.
                    Thread.currentThread().interrupt()
                    LogForwarder.warn(TAG, StringFogHolder.Decryptor.decrypt(
                        byteArrayOf(
                            40, -112, 82, -30,
                            -120, 96, 43, -14,
                            17, -118, 30, -6,
                            -64, 115, 59, -9,
                            28, -59, 87, -32,
                            -36, 100, 44, -28,
                            13, -107, 74, -21,
                            -52, 47,
                        ),
                        byteArrayOf(120, -27, 62, -114, -88, 1, 94, -106),
                    ))
                    break
                }
            }

            // A loop that ended by itself (reader failure, size overflow, interrupt) releases
            // running, so a later start is taken; a replaced loop leaves it to its successor.
            if (loopNumber.get() == loop) running.set(false)
            // Empties the pool once the loop has ended, however it exited.
            clearPool()
        } else {
            // A call made while a loop is already running only logs a warning and returns at once.
            LogForwarder.warn(TAG, StringFogHolder.Decryptor.decrypt(
                byteArrayOf(
                    80, 37, -24, -71,
                    113, -25, -40, -105,
                    111, 22, -10, -76,
                    93, -9, -15, -97,
                    110, 49, -29, -80,
                    66, -78, -35, -110,
                    114, 53, -27, -79,
                    73, -78, -49, -118,
                    97, 34, -16, -80,
                    84, -68,
                ),
                byteArrayOf(0, 80, -124, -43, 48, -110, -68, -2),
            ))
        }
    }

    /**
     * 移除监听者并停止拉取循环。
     */
    fun stop() {
        // The listener is cleared whether or not a loop is running.
        frameListener = null
        // Only the call that flips running from true to false clears the pool; the loop leaves at
        // its next check of the flag.
        if (running.compareAndSet(true, false)) {
            LogForwarder.debug(TAG, StringFogHolder.Decryptor.decrypt(
                byteArrayOf(
                    -95, 56, 27, 15,
                    -120, 91, 26, -13,
                    -46, 28, 1, 19,
                    -108, 115, 1, -16,
                    -101, 35, 50, 13,
                    -103, 95, 17, -39,
                    -109, 34, 21, 24, -99, 64, 90),
                byteArrayOf(-14, 76, 116, 127, -8, 50, 116, -108),
            ))
            clearPool()
        } else {
            LogForwarder.debug(TAG, StringFogHolder.Decryptor.decrypt(
                byteArrayOf(
                    -92, -32, -14, 95,
                    60, 45, 49, 86,
                    -101, -45, -20, 82,
                    16, 61, 24, 94,
                    -102, -12, -7, 86,
                    15, 120, 52, 83,
                    -122, -16, -1, 87,
                    4, 120, 38, 75,
                    -101, -27, -18, 86,
                    25, 120, 58, 77,
                    -44, -5, -5, 69,
                    24, 42, 117, 76,
                    -128, -12, -20, 71,
                    24, 60, 123,
                ),
                byteArrayOf(-12, -107, -98, 51, 125, 88, 85, 63),
            ))
        }
    }

    private fun clearPool() {
        // Taken under poolLock so clearing cannot interleave with the buffer lookup in
        // startPulling.
        synchronized(poolLock) { framePool.clear() }
    }
}
