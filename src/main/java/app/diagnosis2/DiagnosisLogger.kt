package app.diagnosis2

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

/**
 * Writes room operations (requests, successes, failures with code) into the workflow log of the
 * channel whose extraParams are given.
 */
object DiagnosisLogger {
    private const val TAG = "DiagnosisLogger"

    fun logEvent(extraParams: Map<String, Any>, event: String, params: Map<String, Any?>) =
        SdkDiagnosisManager.logWorkflow(extraParams, TAG, JsonEncoder.serializeEvent(event, params))

    fun logSuccess(operation: String, extraParams: Map<String, Any>) =
        SdkDiagnosisManager.logWorkflow(extraParams, TAG, "$operation success")

    fun logFailure(extraParams: Map<String, Any>, operation: String, code: Int, message: String?) =
        SdkDiagnosisManager.logWorkflow(extraParams, TAG, "$operation failed code=$code message=$message", 'E')
}
