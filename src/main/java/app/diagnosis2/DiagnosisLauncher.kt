/*
 * Prepares diagnosis logging for one translation channel by reading and writing the channel
 * config's extraParams map. When four string entries are already present and non-blank, launch
 * reuses them and returns without touching files or logs. Otherwise it builds a workflow id,
 * channel id and directory name from timestamps and random UUID fragments, and asks the manager to
 * prepare two log files. It then stores five values in extraParams and writes a series of startup
 * entries. The manager must be enabled and have a non-empty root directory before this runs.
 */
package app.diagnosis2

import android.os.Build
import app.constants.AppLabels
import app.crypto2.StringFogHolder
import app.keys.AppKeys
import app.storage.KvStore
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.enums.TranslationMode
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * 为翻译通道准备诊断工作流：额外参数里已有完整的工作流信息时直接复用，
 * 否则生成新的工作流目录和日志文件，写回额外参数并记录启动信息。
 */
object DiagnosisLauncher {

    /**
     * Works by side effect only and returns Unit: both branches build a WorkflowContext but do not
     * pass it back, so callers see the result only through the entries added to
     * channelConfig.extraParams.
     */
    fun launch(
        diagnosisManager: SdkDiagnosisManager,
        channelConfig: TmkTransChannelConfig,
    ) {
        // This check runs before extraParams is read or written. A disabled manager or an empty
        // root directory throws at once, leaving the config unchanged and creating no files.
        if (!diagnosisManager.isEnabled() || diagnosisManager.currentRootDir().isEmpty()) {
            throw IllegalStateException(StringFogHolder.Decryptor.decrypt(
                byteArrayOf(
                    45, 80, 75, -24, 109, -48, 66, 45, 17, 71,
                    73, -33, 73, -48, 75, 34, 25, 81, 82, -116,
                    106, -34, 81, 99, 23, 90, 73, -40, 109, -48,
                    73, 42, 4, 81, 68,
                ),
                byteArrayOf(126, 52, 32, -84, 4, -79, 37, 67),
            ))
        }

        // The safe cast turns a missing entry, and an entry of any non-String type, into null.
        // Either way the reuse check below fails and a new workflow is generated.
        val workflowLogPath =
            channelConfig.extraParams[StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-6, -5, 56, 9, 90, 87, 35, 107, -19, -51, 46, 1, 70, 83, 54, 110, -15, -27, 6, 2, 91, 95),
                byteArrayOf(-98, -110, 89, 110, 52, 56, 80, 2),
            )] as? String
        val workflowDir =
            channelConfig.extraParams[StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-124, -41, -9, -86, -45, 91, 12, 24, -109, -31, -31, -94, -49, 95, 25, 29, -113, -55, -55, -87, -44, 70),
                byteArrayOf(-32, -66, -106, -51, -67, 52, 127, 113),
            )] as? String
        val workflowId =
            channelConfig.extraParams[StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-113, 20, 32, -53, -4, 29, 84, 96, -104, 34, 54, -61, -32, 25, 65, 101, -124, 10, 30, -59, -10),
                byteArrayOf(-21, 125, 65, -84, -110, 114, 39, 9),
            )] as? String
        val existingChannelId =
            channelConfig.extraParams[StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-89, 45, -89, 28, -82, 119, -90, 127, -80, 27, -91, 19, -95, 118, -69, 115, -81, 27, -81, 31),
                byteArrayOf(-61, 68, -58, 123, -64, 24, -43, 22),
            )] as? String

        // Reuse needs all four values to be non-null and non-blank. If even one is an empty or
        // whitespace-only string, a fresh workflow is built, and the writes below overwrite
        // whatever partial values were there.
        if (!workflowLogPath.isNullOrBlank() && !workflowDir.isNullOrBlank() &&
            !workflowId.isNullOrBlank() && !existingChannelId.isNullOrBlank()
        ) {
            // The network log path is optional in the reuse case: when it is missing or not a
            // String, the empty string is used instead of rejecting the reuse.
            val netLogPath =
                channelConfig.extraParams[StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(6, 3, 38, -2, -35, -16, -50, 90, 17, 53, 41, -4, -57, -24, -46, 65, 9, 53, 43, -10, -44),
                    byteArrayOf(98, 106, 71, -103, -77, -97, -67, 51),
                )] as? String ?: ""
            SdkDiagnosisManager.WorkflowContext(
                workflowId = workflowId,
                channelId = existingChannelId,
                rootDir = workflowDir,
                workflowLogPath = workflowLogPath,
                networkLogPath = netLogPath,
            )
            // Returning here skips file preparation, the retention cleanup, every extraParams
            // write and all startup log lines, so reusing a workflow never adds a second header.
            return
        }

        // The timestamp comes from the manager's dirFormat. It is formatted again for the
        // directory name below, so the two calls can give different values if the clock moves past
        // a format boundary between them.
        val now = diagnosisManager.dirFormat.format(Date())
        val uuid = UUID.randomUUID().toString()
        // Keeps only the first six characters of a random UUID. For example, a UUID starting
        // "3f2a9c1e-" gives "wf_" + now + "_3f2a9c".
        val generatedWorkflowId = "wf_${now}_${uuid.take(6)}"
        // Uses a separate UUID. Its first eight characters are the hex block before the first
        // dash, e.g. "3f2a9c1e" gives "ch_3f2a9c1e".
        val channelId = "ch_${UUID.randomUUID().toString().take(8)}"
        // Fallback order: the translation mode type's name, then the scenario's name (both
        // lowercased, so a constant named ABC becomes abc), then a fixed default string.
        val modeName = channelConfig.transModeType?.name?.lowercase()
            ?: channelConfig.scenario?.name?.lowercase()
            ?: StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-62, 1, -69, 93, -25, -35, -15),
                byteArrayOf(-73, 111, -48, 51, -120, -86, -97, -48),
            )
        // Only an explicit OFFLINE default mode takes the first label. A null defaultMode, or any
        // other mode, gets the second.
        val runtimeName =
            if (channelConfig.defaultMode == TranslationMode.OFFLINE) {
                StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(-37, 80, 7, 109, 35, -122, 28),
                    byteArrayOf(-76, 54, 97, 1, 74, -24, 121, -5),
                )
            } else {
                StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(115, -67, 110, -78, -40, -78),
                    byteArrayOf(28, -45, 2, -37, -74, -41, -16, 121),
                )
            }
        val workflowRootName = "${modeName}_${runtimeName}_${diagnosisManager.dirFormat.format(Date())}"
        // Appends four more UUID characters so that two launches with the same mode, runtime and
        // timestamp still get separate directories under the manager's current root.
        val rootDir =
            diagnosisManager.currentRootDir() +
                "/${workflowRootName}_${UUID.randomUUID().toString().take(4)}"
        val logPath = "$rootDir/workflow.log"
        val networkPath = "$rootDir/network_status.log"
        // Both files sit directly inside the new rootDir, so preparing them is the first step that
        // touches the new directory on disk.
        SdkDiagnosisManager.prepareLogFiles(
            listOf(
                File(logPath),
                File(networkPath),
            ),
        )
        // Called on the companion only after the new workflow's log files have been prepared.
        SdkDiagnosisManager.cleanupWorkflowRetentionAsync()
        // The five writes below fill the same map the reuse check reads from, so a later launch
        // with this config can take the early-return path.
        channelConfig.extraParams[
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-116, 100, -40, -62, 57, 0, 6, -32, -101, 82, -50, -54, 37, 4, 19, -27, -121, 122, -26, -52, 51),
                byteArrayOf(-24, 13, -71, -91, 87, 111, 117, -119),
            )
        ] = generatedWorkflowId
        channelConfig.extraParams[
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(76, -51, 69, 64, 38, -33, -88, -101, 91, -5, 83, 72, 58, -37, -67, -98, 71, -45, 123, 67, 33, -62),
                byteArrayOf(40, -92, 36, 39, 72, -80, -37, -14),
            )
        ] = rootDir
        channelConfig.extraParams[
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(47, -128, 70, -41, -86, -78, -69, 41, 56, -74, 80, -33, -74, -74, -82, 44, 36, -98, 120, -36, -85, -70),
                byteArrayOf(75, -23, 39, -80, -60, -35, -56, 64),
            )
        ] = logPath
        channelConfig.extraParams[
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(64, 106, 97, 61, -122, 102, -17, -66, 87, 92, 110, 63, -100, 126, -13, -91, 79, 92, 108, 53, -113),
                byteArrayOf(36, 3, 0, 90, -24, 9, -100, -41),
            )
        ] = networkPath
        channelConfig.extraParams[
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-121, -55, 0, -118, 60, -75, 44, 74, -112, -1, 2, -123, 51, -76, 49, 70, -113, -1, 8, -119),
                byteArrayOf(-29, -96, 97, -19, 82, -38, 95, 35),
            )
        ] = channelId
        // Every logging call below gets this same map, which at this point already holds the new
        // ids and paths written above.
        val extraParams = channelConfig.extraParams
        diagnosisManager.logWorkflow(
            extraParams,
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-102, 10, 117, -123, 35, -113, -92, -89),
                byteArrayOf(-51, 69, 39, -50, 101, -61, -21, -16),
            ),
            StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-13, -8, 25, 115, -39, -103, 67, -70, -92, -28, 31, 121, -51, -127),
                byteArrayOf(-124, -105, 107, 24, -65, -11, 44, -51),
            ),
        )
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-72, 65, -36, 14, -43, 85, -113, -109),
            byteArrayOf(-17, 14, -114, 69, -109, 25, -64, -60),
        ), "mode=$modeName")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(124, 16, -49, -120, 33, 95, 37, 118),
            byteArrayOf(43, 95, -99, -61, 103, 19, 106, 33),
        ), "runtime=$runtimeName")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(87, 92, 114, -105, -98, -30, 71, -80),
            byteArrayOf(0, 19, 32, -36, -40, -82, 8, -25),
        ), "workflow_id=$generatedWorkflowId")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-51, 112, -57, -16, -88, 68, 111, -118),
            byteArrayOf(-102, 63, -107, -69, -18, 8, 32, -35),
        ), "channel_id=$channelId")
        // A null room or null dialog response logs an empty connect_uid instead of failing.
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-11, 22, -73, -55, -59, -68, -47, 90),
            byteArrayOf(-94, 89, -27, -126, -125, -16, -98, 13),
        ), "connect_uid=${channelConfig.room?.dialogResponse()?.connectUid.orEmpty()}")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-45, 98, -67, 34, 25, 29, -13, -115),
            byteArrayOf(-124, 45, -17, 105, 95, 81, -68, -38),
        ), "source_lang=${channelConfig.sourceLang}")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-65, 6, -100, 48, 69, -23, -15, -38),
            byteArrayOf(-24, 73, -50, 123, 3, -91, -66, -115),
        ), "target_lang=${channelConfig.targetLang}")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-96, -37, -35, -66, 96, 90, 19, 2),
            byteArrayOf(-9, -108, -113, -11, 38, 22, 92, 85),
        ), "sample_rate=${channelConfig.sampleRate}")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(83, -7, -32, -93, 6, -3, 62, 60),
            byteArrayOf(4, -74, -78, -24, 64, -79, 113, 107),
        ), "channel_num=${channelConfig.channelNum}")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-65, 30, -106, -98, -117, -38, 78, -118),
            byteArrayOf(-24, 81, -60, -43, -51, -106, 1, -35),
        ), "translation_mode=${channelConfig.defaultMode?.name.orEmpty()}")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(2, -120, -128, 29, 86, 51, -60, -60),
            byteArrayOf(85, -57, -46, 86, 16, 127, -117, -109),
        ), "scenario=${channelConfig.scenario?.name.orEmpty()}")
        // Any exception from the key-value store is caught and counted as not ready, and so is a
        // blank stored value. Only a non-blank value gives true.
        val tokenReady = runCatching {
            KvStore.getString(AppKeys.userTokenKey, AppLabels.text).isNotBlank()
        }.getOrDefault(false)
        // The network type is read once and used for both the network log line and the workflow
        // log line below, so the two always agree.
        val networkType = diagnosisManager.currentNetworkType()
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-92, -48, 122, 124, -54, -56, 92, -120),
            byteArrayOf(-13, -97, 40, 55, -116, -124, 19, -33),
        ), "token_ready=$tokenReady")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-49, 36, -79, 123, 80, 93, 4, -35),
            byteArrayOf(-104, 107, -29, 48, 22, 17, 75, -118),
        ), "device_model=${Build.MODEL}")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-59, 107, -102, 70, -33, -46, -24, -9),
            byteArrayOf(-110, 36, -56, 13, -103, -98, -89, -96),
        ), "thread_name=${Thread.currentThread().name}")
        // This is the only line sent to the network log. All other startup details go to the
        // workflow log.
        diagnosisManager.logNetwork(extraParams, "network environment type=$networkType")
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(38, 21, 8, 46, 84, -120, 43, 56),
            byteArrayOf(113, 90, 90, 101, 18, -60, 100, 111),
        ), "network_type=$networkType")
        // The start time uses the manager's dateFormat, not the dirFormat used for names, and is
        // taken after all the other entries have been written.
        diagnosisManager.logWorkflow(extraParams, StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-32, -12, 1, 104, 55, 66, 124, -17),
            byteArrayOf(-73, -69, 83, 35, 113, 14, 51, -72),
        ), "started_at=${diagnosisManager.dateFormat.format(Date())}")

        SdkDiagnosisManager.WorkflowContext(
            workflowId = generatedWorkflowId,
            channelId = channelId,
            rootDir = rootDir,
            workflowLogPath = logPath,
            networkLogPath = networkPath,
        )
    }
}
