/*
 * Bounded list of bubble rows with an index by bubble id. addRow appends a row; when that makes more
 * than maxRows rows, the oldest are dropped, every kept row is reported by onRowShifted(new, old) and
 * then onTrimmed is called once.
 */
package co.rendania.translation.model

abstract class BaseBubbleManager(private val maxRows: Int) {
    protected val lock = Any()
    protected val rows: MutableList<BubbleRowData> = ArrayList()
    protected val rowIndexById: MutableMap<String, Int> = HashMap()

    open fun clear() {
        synchronized(lock) {
            rows.clear()
            rowIndexById.clear()
        }
    }

    abstract fun upsertSource(sessionId: String, bubbleId: String, srcLang: String, dstLang: String, text: String, isFinal: Boolean, channel: String)

    abstract fun upsertTranslation(sessionId: String, bubbleId: String, srcLang: String, dstLang: String, text: String, isFinal: Boolean, channel: String)

    protected open fun onRowShifted(newIndex: Int, oldIndex: Int) {}

    protected open fun onTrimmed() {}

    protected fun addRow(id: String, row: BubbleRowData) {
        synchronized(lock) {
            rows.add(row)
            rowIndexById[id] = rows.lastIndex
            val drop = rows.size - maxRows
            if (drop <= 0) return
            rows.subList(0, drop).clear()
            val shifted = rowIndexById.mapNotNull { (key, old) -> if (old >= drop) key to old else null }
            rowIndexById.clear()
            for ((key, old) in shifted) {
                rowIndexById[key] = old - drop
                onRowShifted(old - drop, old)
            }
            onTrimmed()
        }
    }
}
