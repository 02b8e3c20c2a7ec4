package app.cleanup

import java.io.File

/**
 * Orders workflow directories by last modification, oldest first, then by name.
 */
class DirModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValuesBy(a, b, { it.lastModified() }, { it.name })
}
