/*
 * Keeps a bounded list of bubble rows (50 by default) that hold the source and translated text for
 * each bubble id, and tracks per-row final flags keyed by row position. Both upsert methods take
 * the inherited lock and trim the input. They ignore blank input, then either append a new row or
 * replace the existing row with an updated copy. Because the flag maps are keyed by index,
 * onRowShifted writes each moved row's flags under its new index into the saved maps, and
 * onTrimmed then swaps those in, so the two must run in that order.
 */
package co.rendania.translation.model

import android.util.Log

import app.crypto2.StringFogHolder

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

class OfflineBubbleManager(maxRows: Int = 50) : BaseBubbleManager(maxRows) {
    /**
     * Maps a row index to whether that row's source text has been marked final; an index with no
     * entry counts as false when rows shift.
     */
    private val sourceFinal = LinkedHashMap<Int, Boolean>()
    private val translationFinal = LinkedHashMap<Int, Boolean>()

    // Final flags re-indexed while rows are shifted, swapped in once trimming is done
    private val savedSourceFinal = LinkedHashMap<Int, Boolean>()
    private val savedTranslationFinal = LinkedHashMap<Int, Boolean>()

    /**
     * Only the live flag maps are emptied here; the saved maps are emptied only by onTrimmed.
     */
    override fun clear() {
        synchronized(lock) {
            super.clear()
            sourceFinal.clear()
            translationFinal.clear()
        }
    }

    override fun upsertSource(
        sessionId: String,
        bubbleId: String,
        srcLang: String,
        dstLang: String,
        text: String,
        isFinal: Boolean,
        channel: String
    ) {
        synchronized(lock) {
            val clean = text.trim()
            // Trimming first means whitespace-only text counts as empty; the second test compares
            // the text, ignoring case, with a string that is decrypted on every call.
            if (clean.isEmpty() || clean.equals(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(62, -6, 60, -99),
                        byteArrayOf(80, -113, 80, -15, 14, -109, 52, -75)
                    ), true
                )
            ) {
                debugLog("upsertSource SKIP empty: sid=$sessionId bid=$bubbleId isFinal=$isFinal")
                return
            }
            val idx = rowIndexById[bubbleId]
            // An index outside rows is treated as missing, so a new row is appended instead of
            // writing out of range.
            if (idx == null || idx !in rows.indices) {
                addRow(
                    bubbleId,
                    BubbleRowData(
                        sessionId,
                        channel = channel,
                        sourceLangCode = srcLang,
                        targetLangCode = dstLang,
                        sourceText = clean
                    )
                )
                // The appended row is always the last one, so its flags are stored at
                // rows.lastIndex; the translation flag starts false.
                sourceFinal[rows.lastIndex] = isFinal
                translationFinal[rows.lastIndex] = false
                debugLog("upsertSource ADD: sid=$sessionId bid=$bubbleId idx=${rows.lastIndex} isFinal=$isFinal text=\"$clean\" totalRows=${rows.size}")
                return
            }

            val old = rows[idx]
            // The early return happens before the final flag is read, so a repeated identical
            // segment leaves the flag as it was.
            if (old.sourceText == clean && old.sourceLangCode == srcLang && old.targetLangCode == dstLang) {
                debugLog("upsertSource SKIP dup: sid=$sessionId bid=$bubbleId idx=$idx text=\"$clean\"")
                return
            }

            rows[idx] = old.copy(
                sessionId = sessionId,
                channel = channel.ifEmpty { old.channel },
                sourceLangCode = srcLang,
                targetLangCode = dstLang,
                sourceText = clean
            )
            // Updates only ever set a flag to true, so a later non-final update does not clear it.
            if (isFinal) sourceFinal[idx] = true
            debugLog("upsertSource UPDATE: sid=$sessionId bid=$bubbleId idx=$idx isFinal=$isFinal text=\"$clean\"")
        }
    }

    override fun upsertTranslation(
        sessionId: String,
        bubbleId: String,
        srcLang: String,
        dstLang: String,
        text: String,
        isFinal: Boolean,
        channel: String
    ) {
        synchronized(lock) {
            val clean = text.trim()
            if (clean.isEmpty() || clean.equals(
                    StringFogHolder.impl.decrypt(
                        byteArrayOf(13, -121, 80, -69),
                        byteArrayOf(99, -14, 60, -41, 108, 100, -43, 54)
                    ), true
                )
            ) {
                debugLog("upsertTranslation SKIP empty: sid=$sessionId bid=$bubbleId isFinal=$isFinal")
                return
            }
            val idx = rowIndexById[bubbleId]
            // A translation can arrive before any source for its bubble; it then creates the row,
            // with its source flag set to false.
            if (idx == null || idx !in rows.indices) {
                debugLog("upsertTranslation ADD (no source row): sid=$sessionId bid=$bubbleId isFinal=$isFinal text=\"$clean\" totalRows=${rows.size}")
                addRow(
                    bubbleId,
                    BubbleRowData(
                        sessionId,
                        channel = channel,
                        sourceLangCode = srcLang,
                        targetLangCode = dstLang,
                        translatedText = clean
                    )
                )
                sourceFinal[rows.lastIndex] = false
                translationFinal[rows.lastIndex] = isFinal
                return
            }

            val old = rows[idx]
            // Segments that do not continue the existing translation are appended to it
            val newText = if (old.translatedText.isNotEmpty() && !clean.startsWith(old.translatedText)) {
                "${old.translatedText} $clean"
            } else {
                clean
            }
            // This compares the merged text, so with old "Hello world", a re-sent "Hello world"
            // yields the same newText and is skipped.
            if (old.translatedText == newText && old.sourceLangCode == srcLang && old.targetLangCode == dstLang) {
                debugLog("upsertTranslation SKIP dup: sid=$sessionId bid=$bubbleId idx=$idx text=\"$clean\"")
                return
            }

            rows[idx] = old.copy(
                sessionId = sessionId,
                channel = channel.ifEmpty { old.channel },
                sourceLangCode = srcLang,
                targetLangCode = dstLang,
                translatedText = newText
            )
            if (isFinal) translationFinal[idx] = true
            debugLog("upsertTranslation UPDATE: sid=$sessionId bid=$bubbleId idx=$idx isFinal=$isFinal text=\"$newText\"")
        }
    }

    /**
     * Writes only to the saved maps, so flags still stored at old indexes stay readable while
     * other rows are being moved.
     */
    override fun onRowShifted(newIndex: Int, oldIndex: Int) {
        savedSourceFinal[newIndex] = sourceFinal[oldIndex] ?: false
        savedTranslationFinal[newIndex] = translationFinal[oldIndex] ?: false
    }

    /**
     * The live flags are replaced as a whole, so any index that received no shifted entry loses
     * its flags.
     */
    override fun onTrimmed() {
        sourceFinal.clear()
        sourceFinal.putAll(savedSourceFinal)
        savedSourceFinal.clear()

        translationFinal.clear()
        translationFinal.putAll(savedTranslationFinal)
        savedTranslationFinal.clear()
    }

    companion object {
        /**
         * Logs only when console diagnostics are enabled, using a decrypted tag; any exception is
         * swallowed so that a logging failure cannot interrupt an upsert.
         */
        private fun debugLog(message: String) {
            if (SdkDiagnosisManager.isConsoleEnabled) {
                try {
                    Log.d(
                        StringFogHolder.impl.decrypt(
                            byteArrayOf(-36, 86, -19, -78, 21, 62, 89, 35, -26, 82, -23, -78, 25, 29, 91, 19),
                            byteArrayOf(-109, 48, -117, -34, 124, 80, 60, 97)
                        ),
                        message
                    )
                } catch (e: Exception) {
                }
            }
        }
    }
}
