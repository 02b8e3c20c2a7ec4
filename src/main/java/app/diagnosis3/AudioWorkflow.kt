/*
 * Writes diagnostic audio captures into files inside a per-session workflow directory.
 * startWorkflow has to run first: it picks or builds the directory, stores it in workflowDir,
 * binds it to the diagnosis manager and gives each workflow stage its file path. appendAudio then
 * picks the target file for a stage and appends the bytes to it. For input and output audio,
 * resolveFilePath builds the file name from the sample rate, channel count and suffix.
 */
package app.diagnosis3

import app.crypto2.StringFogHolder
import app.logging.PcmFileNames
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.LingCastParams
import com.blankj.utilcode.util.FileUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object AudioWorkflow {

    /**
     * Volatile so that a directory set by startWorkflow on one thread is seen by appendAudio on
     * another. While it is empty, resolveFilePath yields no path.
     */
    @Volatile
    var workflowDir: String = ""

    @JvmStatic
    fun appendAudio(
        stage: WorkflowStage,
        audio: ByteArray,
        sampleRate: Int,
        channels: Int,
        suffix: String
    ) {
        // Capture does nothing unless diagnosis audio capture is switched on.
        if (!SdkDiagnosisManager.isAudioCaptureEnabled()) return
        val targetPath = when (stage) {
            WorkflowStage.INPUT_AUDIO -> resolveFilePath(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(-67, -44, -13, 104, -46, 118, 70, 24)), sampleRate, channels, suffix)
            WorkflowStage.OUTPUT_TTS_AUDIO -> resolveFilePath(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf(67, 52, -29, -61, 21, -81, 66, 95)), sampleRate, channels, suffix)
            else -> stage.getFilePath()
        }
        // An empty path ends the call without writing anything.
        if (targetPath.isEmpty()) return
        val targetFile = File(targetPath)
        SdkDiagnosisManager.appendAudioBytes(targetFile, audio)
    }

    @JvmStatic
    fun resolveFilePath(baseName: String, sampleRate: Int, channels: Int, suffix: String): String {
        val dir = workflowDir
        if (dir.isEmpty()) return ""
        val fileName = PcmFileNames.buildPcmFileName(baseName, sampleRate, channels, suffix)
        return File(dir, fileName).absolutePath
    }

    @JvmStatic
    fun startWorkflow(params: LingCastParams, type: TransModeType, appVersion: String) {
        // A directory given by the caller is used as is. Otherwise the name is the root, a
        // formatted current date, the lowercase mode name and the app version, joined by '-'.
        val workDir = if (params.workflowDirPath.isNotEmpty()) {
            params.workflowDirPath
        } else {
            var rootDir = SdkDiagnosisManager.currentRootDir()
            if (!rootDir.endsWith(StringFogHolder.impl.decrypt(byteArrayOf(3), byteArrayOf(44, 24, 112, 102, -112, 16, -39, 96))))
                rootDir += "/"
            val dateDir = SimpleDateFormat(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf())).format(Date())
            rootDir + dateDir + '-' + type.name.lowercase() + '-' + appVersion
        }
        // The directory is created before it is stored and bound, so later appends and log writes
        // have somewhere to go.
        FileUtils.createOrExistsDir(File(workDir))
        workflowDir = workDir
        SdkDiagnosisManager.bindLingCastWorkflow(workDir, params.workflowLogFileName)
        SdkDiagnosisManager.d(StringFogHolder.impl.decrypt(byteArrayOf(), byteArrayOf()), "workflow directory ready path=$workDir")
        WorkflowStage.INPUT_AUDIO.setFilePath("$workDir/input_audio.pcm")
        WorkflowStage.OUTPUT_TTS_AUDIO.setFilePath("$workDir/output_tts_audio.pcm")
        WorkflowStage.RESET.setFilePath("")
        // Uses the log file name from params, or a built-in default name when that is empty.
        WorkflowStage.LOG_FILE.setFilePath(
            "$workDir/" + params.workflowLogFileName.ifEmpty { StringFogHolder.impl.decrypt(byteArrayOf(73, -12, 119, -37, 16, 40, -103, -115, 16, -9, 106, -41), byteArrayOf(62, -101, 5, -80, 118, 68, -10, -6)) }
        )
    }
}
