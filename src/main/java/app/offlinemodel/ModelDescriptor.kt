/*
 * Judges a model directory: no directory is MISSING, no file in it is EMPTY, and in strict mode a
 * zero-length file makes it INCOMPLETE; otherwise it is READY.
 */
package app.offlinemodel

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File

internal object ModelDescriptor {
    enum class CheckStatus { MISSING, EMPTY, INCOMPLETE, READY }

    data class ModelPackageInfo(
        val status: CheckStatus,
        val state: TmkOfflineModelPackageState,
        val path: String,
        val packageName: String,
    )

    fun check(dir: File, strict: Boolean): CheckStatus {
        if (!dir.isDirectory) return CheckStatus.MISSING
        val files = dir.walkTopDown().filter { it.isFile }.toList()
        if (files.isEmpty()) return CheckStatus.EMPTY
        if (strict && files.any { it.length() == 0L }) return CheckStatus.INCOMPLETE
        return CheckStatus.READY
    }

    fun checkStatus(pkg: TmkOfflineModelPackage): CheckStatus = check(pkg.finalDir, !pkg.isSpecialName)

    fun isPackageValid(pkg: TmkOfflineModelPackage): Boolean = checkStatus(pkg) == CheckStatus.READY
}
