package crypto

import java.io.File

/**
 * Name of the encrypted form of a diagnosis file: its extension replaced by [SUFFIX]
 * ("workflow.log" -> "workflow.tmkenc"); a name without extension gets the suffix appended.
 */
object EncryptedFileSuffixResolver {
    private const val SUFFIX = ".tmkenc"

    fun replaceSuffix(name: String): String {
        val dot = name.lastIndexOf('.')
        return (if (dot > 0) name.substring(0, dot) else name) + SUFFIX
    }

    fun replaceSuffix(file: File): File = File(file.parentFile, replaceSuffix(file.name))
}
