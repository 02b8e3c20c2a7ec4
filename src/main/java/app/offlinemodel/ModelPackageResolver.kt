/*
 * Decides whether an offline model package is usable and, if it is not, builds a failure holding
 * the package's final directory, its check status, its download state and a user-facing message.
 * resolve asks ModelDescriptor.checkStatus first and returns Success at once on READY. Only after
 * that does it ask OfflineModelDownloader for the package state, so the downloader is never
 * queried for a ready package.
 */
package app.offlinemodel

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File

internal object ModelPackageResolver {

    sealed class ModelCheckResult {
        object Success : ModelCheckResult()
        data class Failure(
            val missingPath: String,
            val description: String,
            val issue: ModelDescriptor.ModelPackageInfo
        ) : ModelCheckResult()
    }

    fun resolve(
        modelsDir: File,
        pkg: TmkOfflineModelPackage
    ): ModelCheckResult {
        val manifestStore = ManifestStore(modelsDir)
        val status = ModelDescriptor.checkStatus(pkg)
        if (status == ModelDescriptor.CheckStatus.READY) return ModelCheckResult.Success

        val state = OfflineModelDownloader.getPackageState(modelsDir, manifestStore, pkg)
        val issue = ModelDescriptor.ModelPackageInfo(
            status = status,
            state = state,
            path = pkg.finalDir.absolutePath,
            packageName = pkg.name
        )
        return ModelCheckResult.Failure(
            missingPath = issue.path,
            description = buildFailureMessage(issue),
            issue = issue
        )
    }

    private fun buildFailureMessage(issue: ModelDescriptor.ModelPackageInfo): String {
        return when {
            // Download state comes before check status: NEEDS_UPDATE or DOWNLOAD_INCOMPLETE
            // chooses its own message whatever the status is, so an INCOMPLETE status with a
            // NEEDS_UPDATE state gives the update message.
            issue.state == TmkOfflineModelPackageState.NEEDS_UPDATE -> "模型资源需要更新，请重新下载：${issue.packageName}"
            issue.state == TmkOfflineModelPackageState.DOWNLOAD_INCOMPLETE -> "模型资源未下载完成，请继续下载：${issue.packageName}"
            else -> when (issue.status) {
                ModelDescriptor.CheckStatus.MISSING,
                ModelDescriptor.CheckStatus.EMPTY -> "模型目录缺失或为空，请先下载模型：${issue.packageName}"

                ModelDescriptor.CheckStatus.INCOMPLETE -> "模型资源包不完整，请重新下载：${issue.packageName}"
                // resolve returns Success on READY before calling this, so this branch is not
                // reached from there; the exhaustive when still requires it.
                ModelDescriptor.CheckStatus.READY -> "模型资源不可用：${issue.packageName}"
            }
        }
    }

}
