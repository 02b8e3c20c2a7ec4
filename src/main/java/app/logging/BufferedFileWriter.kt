/*
 * Buffers log records in memory under a byte cap and writes them to files on one worker thread,
 * rotating or trimming a file before it would exceed maxFileSize. append and appendLine add
 * records to the pending deque under lock, then scheduleDrain posts at most one drainBatch task at
 * a time, and that task reposts itself while records remain. awaitIdle first lets the background
 * executor finish its queued tasks, then queues a full drain on the worker and waits for it, all
 * within one timeout. When the cap would be passed, the oldest records are dropped.
 */
package app.logging

import app.crypto2.StringFogHolder
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Небольшой файловый bookkeeper для логов.
 * Пишет сообщения в очередь, которую потом разгребает единственный worker-поток.
 */
class BufferedFileWriter(
    private val maxFileSize: Long,
    queueCapacity: Int,
    private val maxPendingBytes: Long = 5 * 1024 * 1024L,
    private val onWrite: () -> Unit = {}
) {
    // Set by the thread factory so that awaitIdle can tell when it is called from the worker,
    // where waiting on the worker's own queue could never finish.
    private val workerThread = AtomicReference<Thread>()
    // Counts tasks rejected by the executor and failed drain submissions.
    val rejectCount = AtomicLong(0)
    private val lock = Any()
    // pending and pendingBytes change only under lock, and pendingBytes always equals the sum of
    // bytes over pending.
    private val pending = ArrayDeque<BufferedRecord>()
    private var pendingBytes = 0L
    private val scheduled = AtomicBoolean(false)  // только один drain-таск в очереди executor
    // When set, an oversized file is trimmed in place instead of being renamed aside.
    val trimEnabled = AtomicBoolean(false)

    // Ограниченная LinkedBlockingDeque для контроля capacity
    // При переполнении задача просто не ставится
    private val queue = LinkedBlockingDeque<Runnable>(queueCapacity.coerceAtLeast(1))
    // One core and one max thread, so records are written in queue order, one write at a time.
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        queue,
        { runnable ->
            Thread(
                runnable,
                StringFogHolder.impl.decrypt(
                    byteArrayOf(-72, 24, -87, -29, -75, -17, -38, 127, -94, 26, -79, -89, -94, -85, -52, 106, -91, 1, -89, -68),
                    byteArrayOf(-52, 117, -62, -50, -47, -122, -69, 24)
                )
            ).apply {
                isDaemon = true
                workerThread.set(this)
            }
        },
        { runnable, _: ThreadPoolExecutor ->
            rejectCount.incrementAndGet()
            // При rejection убираем старую задачу, если это наша RunnableTask
            if (runnable is RunnableTask) {
                // Пытаемся удалить самую старую не-RunnableTask задачу
                val oldestNonRunnableTask = queue.firstOrNull { it !is RunnableTask }
                // Only a rejected RunnableTask may take the place of the oldest queued task that
                // is not a RunnableTask. Any other rejected runnable, drain tasks included, is
                // counted and thrown back to its submitter, so scheduleDrain clears its flag.
                if (oldestNonRunnableTask != null && queue.remove(oldestNonRunnableTask)) {
                    // Добавляем новую задачу, если место освобождено
                    queue.offerLast(runnable)
                }
                // Если не удалось, просто выходим
            } else {
                throw RejectedExecutionException()
            }
        }
    )
    // Фоновый канал для задач и сигналов idle
    private val backgroundExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(
            runnable,
            StringFogHolder.impl.decrypt(
                byteArrayOf(23, 76, -106, 52, -94, -54, -1, 20, 13, 78, -114, 112, -75, -114, -3, 1, 10, 85, -108, 122, -89, -49),
                byteArrayOf(99, 33, -3, 25, -58, -93, -98, 115)
            )
        ).apply { isDaemon = true }
    }

    init {
        // Starting the thread now sets workerThread before any task runs, so awaitIdle can
        // recognise the worker from the first call.
        executor.prestartCoreThread()
    }

    fun appendLine(file: File, line: String) {
        // The newline is part of the record and counts toward bytes, so "abc" costs 4 bytes.
        val content = (line + "\n").toByteArray(Charsets.UTF_8)
        enqueue(BufferedRecord(file, content, content.size.toLong()))
    }

    fun append(file: File, content: ByteArray) {
        // Empty content adds no record and schedules no drain.
        if (content.isEmpty()) return
        // The copy keeps later changes to the caller's array out of what gets written.
        val stableContent = content.copyOf()
        enqueue(BufferedRecord(file, stableContent, stableContent.size.toLong()))
    }

    // Runs on the same worker as the drains, so the task follows drains already queued. Errors
    // from the task and a failed submit are swallowed.
    fun runAsync(task: () -> Unit) {
        try {
            executor.execute {
                try {
                    task()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    fun awaitIdle(timeoutMillis: Long): Boolean {
        if (Thread.currentThread() == workerThread.get()) return true
        if (executor.isShutdown) return false
        val latch = CountDownLatch(1)
        // One start time is shared by all three waits. For example, with a timeout of 1000 ms and
        // 300 ms spent in step 1, 700 ms remain for the offer.
        val start = System.nanoTime()
        return try {
            run {
                // Шаг 1: дожидаемся, пока фоновый executor отработает уже поставленные задачи.
                val firstLatch = CountDownLatch(1)
                backgroundExecutor.execute { firstLatch.countDown() }
                val waitMillis = timeoutMillis - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                if (!firstLatch.await(waitMillis.coerceAtLeast(0), TimeUnit.MILLISECONDS)) {
                    return@run false
                }
                // Шаг 2: помещаем полный drain + countDown в очередь worker-а.
                // Уважаем timeout, чтобы не зависнуть при busy-очереди.
                val remainingMs = timeoutMillis - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                // Offering to the work queue directly skips the rejection handler and waits up to
                // the remaining time for free space.
                val accepted = executor.queue.offer(
                    Runnable {
                        drain()
                        latch.countDown()
                    },
                    remainingMs.coerceAtLeast(0),
                    TimeUnit.MILLISECONDS
                )
                if (!accepted) return@run false
                val waitMillis2 = timeoutMillis - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                // Returns true only if the drain finished in time and pending is still empty when
                // checked.
                if (!latch.await(waitMillis2.coerceAtLeast(0), TimeUnit.MILLISECONDS)) false
                else synchronized(lock) { pending.isEmpty() }
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun enqueue(record: BufferedRecord) {
        // Запись больше лимита кэша отбрасывается целиком.
        if (record.bytes > maxPendingBytes) return
        synchronized(lock) {
            // Старые записи вывалим, если не влезаем.
            while (pendingBytes + record.bytes > maxPendingBytes && pending.isNotEmpty()) {
                val dropped = pending.removeFirst()
                pendingBytes -= dropped.bytes
            }
            if (pendingBytes + record.bytes <= maxPendingBytes) {
                pending.addLast(record)
                pendingBytes += record.bytes
            }
        }
        // Called outside the lock. The reschedule path in the finally block does take the lock.
        scheduleDrain()
    }

    private fun scheduleDrain() {
        // Не ставим второй drain-таск, если предыдущий ещё стоит в очереди или в работе.
        if (!scheduled.compareAndSet(false, true)) return
        try {
            executor.execute {
                try {
                    drainBatch()
                } finally {
                    // Сбрасываем флажок в thread-pool-потоке строго после обработки; если за время
                    // работы пришли новые записи — моментально перепланируем себя дальше.
                    scheduled.set(false)
                    synchronized(lock) {
                        if (pending.isNotEmpty()) scheduleDrain()
                    }
                }
            }
        } catch (_: Throwable) {
            // Executor отвалился — сбрасываем флаг, чтобы новые записи не зависли навсегда.
            scheduled.set(false)
            rejectCount.incrementAndGet()
        }
    }

    /**
     * Сливает порцию записей: за один прогон не больше BATCH_LIMIT записей.
     */
    private fun drainBatch() {
        // Capped per task so that runAsync tasks queued meanwhile can run between batches. Records
        // left over are handled by the reschedule in finally.
        repeat(BATCH_LIMIT) {
            val record = synchronized(lock) {
                if (pending.isEmpty()) null
                else pending.removeFirst().also { pendingBytes -= it.bytes }
            } ?: return
            // A write failure is swallowed, and the record, already removed from pending, is lost.
            try {
                writeRecord(record.file, record.content)
            } catch (_: Throwable) {
            }
        }
    }

    /** Полный drain — используется в awaitIdle. */
    private fun drain() {
        // Unlike drainBatch, this loops until pending is empty, including records added while it
        // runs.
        while (true) {
            val record = synchronized(lock) {
                if (pending.isEmpty()) null
                else pending.removeFirst().also { pendingBytes -= it.bytes }
            } ?: return
            try {
                writeRecord(record.file, record.content)
            } catch (_: Throwable) {
            }
        }
    }

    private fun writeRecord(file: File, content: ByteArray) {
        // Invoked once for every record before the write, even one that later fails.
        onWrite()
        file.parentFile?.mkdirs()
        val messageBytes = content.size.toLong()
        val suffix = StringFogHolder.impl.decrypt(
            byteArrayOf(4, -25, -3, 56),
            byteArrayOf(42, -117, -110, 95, -18, -83, -110, 86)
        )
        // Example: with maxFileSize 100, an existing 95-byte file with a matching suffix and a
        // 10-byte record, 105 > 100, so the file is trimmed or rotated first.
        if (file.name.endsWith(suffix, ignoreCase = true) && file.exists() && file.length() + messageBytes > maxFileSize) {
            if (trimEnabled.get()) {
                trimFile(file)
            } else {
                val tmpFile = tempFileFor(file)
                if (tmpFile.exists()) tmpFile.delete()
                // After the rename, appendBytes starts a new file at the original path.
                file.renameTo(tmpFile)
            }
        }
        file.appendBytes(content)
    }

    // Отбрасывает первую пятую часть строк файла (минимум одну).
    private fun trimFile(file: File) {
        val lines = try {
            file.readLines()
        } catch (_: Throwable) {
            emptyList()
        }
        if (lines.isNotEmpty()) {
            // 12 lines lose 2 and 3 lines lose 1, since at least one line is always removed.
            val toRemove = maxOf(1, lines.size / 5)
            try {
                // Rewrites the kept lines joined by newline, with a trailing newline.
                file.writeText(lines.drop(toRemove).joinToString("\n") + "\n")
            } catch (_: Throwable) {
            }
        }
    }

    private fun tempFileFor(file: File): File {
        val suffix = StringFogHolder.impl.decrypt(
            byteArrayOf(-51, -13, 22, 93),
            byteArrayOf(-29, -97, 121, 58, 127, 20, -110, -31)
        )
        val base = file.name.removeSuffix(suffix)
        // For a name "x" plus the suffix, the result is "x1" plus the suffix in the same
        // directory. Any existing file of that name is deleted here.
        return File(file.parentFile, "${base}1$suffix").also { it.delete() }
    }

    // Runs on a separate background thread, not the worker. awaitIdle's first step waits for tasks
    // already posted here.
    fun executeBackground(task: () -> Unit) {
        try {
            backgroundExecutor.execute {
                try {
                    task()
                } catch (_: Throwable) {
                }
            }
        } catch (_: Throwable) {
        }
    }

    // bytes holds the content size, used by the pendingBytes bookkeeping in enqueue and the drain
    // loops.
    private data class BufferedRecord(
        val file: File,
        val content: ByteArray,
        val bytes: Long
    )

    /** Обёртка для задач, чтобы можно было различать их в rejection handler. */
    class RunnableTask(val task: () -> Unit) : Runnable {
        /**
         * Only instances of this class may displace a queued task in the rejection handler.
         */
        override fun run() = task()
    }

    private companion object {
        /**
         * Upper bound on records written per drainBatch task.
         */
        private const val BATCH_LIMIT = 128
    }
}
