/*
 * Checks which workflow directories RetentionFilter selects for each diagnosis level, and the
 * oldest-first order of the two deletion comparators.
 */
package app.cleanup

import co.rendania.translation.config.TmkDiagnosisLevel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.concurrent.TimeUnit

class RetentionFilterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun eachLevelSelectsItsExpiredWorkflowsOldestFirst() {
        val now = System.currentTimeMillis()
        val hour = TimeUnit.HOURS.toMillis(1)
        // dir k is k * 10 hours old: 10, 20, ..., 120 hours.
        val dirs = (12 downTo 1).map { k -> tmp.newFolder("wf$k").apply { setLastModified(now - k * 10 * hour) } }.shuffled()
        // The input is shuffled, so the oldest-first order in each result comes from filter
        // itself.
        val names = { level: TmkDiagnosisLevel -> RetentionFilter.filter(level, dirs, now).map { it.name } }
        // ESSENTIAL takes the 120 and 110 hour dirs but not 100; STANDARD takes 120 down to 50 but
        // not 40; TRACE takes 120 down to 100 but not 90.
        assertEquals(listOf("wf12", "wf11"), names(TmkDiagnosisLevel.ESSENTIAL))
        assertEquals((12 downTo 5).map { "wf$it" }, names(TmkDiagnosisLevel.STANDARD))
        assertEquals((12 downTo 10).map { "wf$it" }, names(TmkDiagnosisLevel.TRACE))
    }

    @Test
    fun storageTrimTakesFilesAndWorkflowDirsOldestFirstThenByName() {
        val now = System.currentTimeMillis()
        val entries = listOf("b" to 0, "c" to 2, "a" to 0).map { (name, minutes) -> tmp.newFolder(name).apply { setLastModified(now - minutes * 60_000L) } }
        // b and a have the same time, so the name breaks the tie: c (2 minutes old) comes first,
        // then a, then b.
        assertEquals(listOf("c", "a", "b"), entries.sortedWith(DirModifiedComparator()).map { it.name })
        assertEquals(listOf("c", "a", "b"), entries.sortedWith(FileDeletionOrder()).map { it.name })
    }
}
