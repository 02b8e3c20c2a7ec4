package app.diagnosis3

/**
 * The files of a bound LingCast workflow, each with the path [AudioWorkflow.startWorkflow] gave it.
 */
enum class WorkflowStage {
    INPUT_AUDIO,
    OUTPUT_TTS_AUDIO,
    RESET,
    LOG_FILE;

    @Volatile
    private var filePath: String = ""

    fun getFilePath(): String = filePath

    fun setFilePath(path: String) {
        filePath = path
    }
}
