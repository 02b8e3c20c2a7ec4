/*
 * Every public method ends in write. write puts the sdk, mode and scenario labels before the
 * caller's fields and serialises them with JsonEncoder, event name first. It then masks the whole
 * JSON line with SensitiveMasker and hands it to SdkDiagnosisManager.logWorkflowEvent under this
 * instance's extraParams. Instances come only from create.
 */
package app.diagnosis2

import app.cleanup.SensitiveMasker
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

/**
 * Writes the dialog (room) requests, responses and errors of one channel as masked JSON lines into
 * that channel's workflow log (the paths in its extraParams).
 */
class DialogTracker private constructor(
    private val extraParams: Map<String, Any>,
    private val sdkLabel: String,
    private val modeLabel: String,
    private val scenarioLabel: String,
) {
    fun logDialogCreate(api: String, method: String, path: String?, headers: Map<String, String>, body: Any?) =
        write("dialog_request", 'I', "api" to api, "method" to method, "path" to path, "headers" to headers, "body" to body)

    fun logRoomResponse(api: String, roomNo: String?, apiKind: String?, response: Any?) =
        write("dialog_response", 'I', "api" to api, "room_no" to roomNo, "api_kind" to apiKind, "response" to response)

    fun logEngineError(api: String, code: Int, message: String?) =
        write("dialog_error", 'E', "api" to api, "code" to code, "message" to message)

    /**
     * The level follows the message: a null message means 'I', and any message, even an empty one,
     * means 'E'.
     */
    fun logTranslationEvent(event: String, message: String?) =
        write(event, if (message == null) 'I' else 'E', "message" to message)

    private fun write(event: String, level: Char, vararg fields: Pair<String, Any?>) {
        // The labels go before the fields. A field that reuses a label key replaces that label's
        // value in place, and a field named event overrides the event name inside JsonEncoder.
        val line = JsonEncoder.serializeEvent(
            event,
            linkedMapOf<String, Any?>("sdk" to sdkLabel, "mode" to modeLabel, "scenario" to scenarioLabel, *fields),
        )
        SdkDiagnosisManager.logWorkflowEvent(extraParams, TAG, SensitiveMasker.mask(line), level)
    }

    companion object {
        private const val TAG = "DialogTracker"

        fun create(extraParams: Map<String, Any>, sdkLabel: String, modeLabel: String, scenarioLabel: String) =
            DialogTracker(extraParams, sdkLabel, modeLabel, scenarioLabel)
    }
}
