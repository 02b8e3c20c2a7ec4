/*
 * Holds a workflow directory path and log file name, both defaulting to empty.
 */
package co.rendania.sdk.common.models

import com.google.gson.annotations.SerializedName

class LingCastParams(
    @SerializedName("workflowDirPath") val workflowDirPath: String = "",
    @SerializedName("workflowLogFileName") val workflowLogFileName: String = ""
)
