/*
 * Selects, oldest first, the files outside the retention rule for a diagnosis level.
 */
package app.cleanup

import co.rendania.translation.config.TmkDiagnosisLevel
import java.io.File
import java.util.concurrent.TimeUnit

object RetentionFilter {
    /**
     * ESSENTIAL keeps the ten newest, so 12 files return the two oldest; STANDARD and TRACE return files
     * modified over 2 or 4 days before now.
     */
    @JvmStatic
    fun filter(level: TmkDiagnosisLevel, files: List<File>, now: Long): List<File> { val sorted = files.sortedBy { it.lastModified() }; return when (level) { TmkDiagnosisLevel.ESSENTIAL -> sorted.dropLast(10); TmkDiagnosisLevel.STANDARD -> sorted.filter { it.lastModified() < now - TimeUnit.DAYS.toMillis(2) }; TmkDiagnosisLevel.TRACE -> sorted.filter { it.lastModified() < now - TimeUnit.DAYS.toMillis(4) } } }
}
