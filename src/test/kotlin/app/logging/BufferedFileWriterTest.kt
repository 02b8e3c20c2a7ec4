/*
 * Checks that a line whose drain task was refused by the writer's full queue is still written,
 * because appending the next line schedules a drain that flushes both lines in order.
 */
package app.logging

import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BufferedFileWriterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun aDrainRejectedByAFullQueueIsScheduledAgainByTheNextRecord() {
        val writer = BufferedFileWriter(1024, 1)
        val file = File(tmp.root, "sdk.log")
        val busy = CountDownLatch(1)
        val started = CountDownLatch(1)
        // The worker is held and its one queue place taken, so the drain of "a" is rejected.
        writer.runAsync { started.countDown(); busy.await() }
        started.await()
        val queued = CountDownLatch(1)
        writer.runAsync { queued.countDown() }
        writer.appendLine(file, "a")
        busy.countDown()
        queued.await()

        writer.appendLine(file, "b")
        val end = System.currentTimeMillis() + 3000
        // The file is written on the writer's worker thread, so this polls every 20 ms for up to 3
        // s; if time runs out, the assertion below reports what the file holds.
        while ((!file.exists() || file.readText() != "a\nb\n") && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("a\nb\n", file.readText())
    }
}
