package co.rendania.translation.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineBubbleManagerTest {
    // The rows are protected and nothing outside reads them: look through the base class's getters.
    @Suppress("UNCHECKED_CAST")
    private fun <T> OfflineBubbleManager.peek(getter: String) =
        BaseBubbleManager::class.java.getDeclaredMethod(getter).apply { isAccessible = true }.invoke(this) as T

    private fun OfflineBubbleManager.texts() = peek<List<BubbleRowData>>("getRows").map { it.sourceText + "|" + it.translatedText }

    private fun OfflineBubbleManager.index() = peek<Map<String, Int>>("getRowIndexById")

    @Test
    fun dropsTheOldestRowsAndKeepsIdsPointingAtTheirRows() {
        val m = OfflineBubbleManager(2)
        m.upsertSource("s", "a", "en", "zh", "one", true, "c")
        m.upsertSource("s", "b", "en", "zh", "two", false, "c")
        m.upsertSource("s", "c", "en", "zh", "three", false, "c")
        assertEquals(listOf("two|", "three|"), m.texts())
        assertEquals(mapOf("b" to 0, "c" to 1), m.index())
        // The shifted row is still found by its id: the translation lands on it, not on a new row.
        m.upsertTranslation("s", "b", "en", "zh", "zwei", true, "c")
        m.upsertTranslation("s", "b", "en", "zh", "more", true, "c")
        assertEquals(listOf("two|zwei more", "three|"), m.texts())
        // A row for a trimmed id comes back as a new row at the end.
        m.upsertSource("s", "a", "en", "zh", "again", false, "c")
        assertEquals(listOf("three|", "again|"), m.texts())
    }
}
