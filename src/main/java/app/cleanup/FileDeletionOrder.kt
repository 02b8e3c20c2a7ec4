package app.cleanup

import java.io.File

/**
 * Orders log files for deletion: oldest modification first, then by path.
 */
class FileDeletionOrder : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValuesBy(a, b, { it.lastModified() }, { it.absolutePath })
}
