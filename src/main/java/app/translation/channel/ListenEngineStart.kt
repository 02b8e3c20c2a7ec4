/*
 * Initializes and starts the dialog client of a LISTEN translation channel, then reports the
 * outcome through exactly one of two callbacks on the main dispatcher. All setup runs inside
 * runCatching. First, initialize receives the server URLs, business params built from a stored key,
 * and diagnosis workflow paths taken from the config's extra params. Next, start registers the
 * session's event listener, and the session's dialog client callback is replaced with a forwarder.
 * Any exception skips the remaining steps and lands in the failure branch.
 */
package app.translation.channel

import android.content.Context
import app.api.ApiEndpoint
import app.config.ServerConfig
import app.constants.AppLabels
import app.crypto2.StringFogHolder
import app.keys.AppKeys
import app.payload.DialogClient
import app.result.RtcEngineParams
import app.storage.KvStore
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.BusinessParams
import co.rendania.sdk.common.models.LingCastParams
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.config.TmkTransChannelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startListenEngine(
    client: DialogClient,
    context: Context,
    config: TmkTransChannelConfig,
    session: TranslationChannelEngine,
    onSuccess: () -> Unit,
    onError: (Int, String) -> Unit
) {
    // If the session has no dialogClient, the forwarder assignment is skipped silently and success is
    // still reported.
    val result = runCatching {
        val initParams = RtcEngineParams(RtcEngineParams.DEFAULT_APP_ID)
        if (!client.initialize(
                context,
                initParams,
                ServerConfig.engineBaseUrl,
                BusinessParams(
                    ApiEndpoint.DEFAULT,
                    ServerConfig.businessUrl,
                    KvStore.getString(AppKeys.userTokenKey, AppLabels.text)
                ),
                LingCastParams(
                    SdkDiagnosisManager.workflowDir(config.extraParams),
                    SdkDiagnosisManager.workflowLogName()
                )
            )
        ) {
            // A false return from initialize is raised as an exception inside runCatching. It
            // therefore reaches the same logging and onError path as a thrown exception, and start
            // is never called.
            error(
                StringFogHolder.impl.decrypt(
                    byteArrayOf(
                        0, 35, -36, -44, -73, 126, -66, 64, 108, 58, -64, -36, -98, 122, -82, 64,
                        108, 63, -64, -33, -44, 118, -93, 93, 56, 106, -44, -46, -99, 115, -88, 80
                    ),
                    byteArrayOf(76, 74, -78, -77, -12, 31, -51, 52)
                )
            )
        }

        // A config without a mode starts the engine as LISTEN.
        val resolvedRole = config.transModeType ?: TransModeType.LISTEN
        client.start(1, resolvedRole, session.eventListener)
        // Route the engine's events back to the channel
        session.dialogClient?.callback = TranslationEventForwarder(session)
    }

    // A Result holds either a value or an exception, so only one of the two branches below ever
    // runs.
    if (result.isSuccess) {
        withContext(Dispatchers.Main) {
            onSuccess()
        }
    }

    // The failure is written to the workflow log at level 'E' before the caller is told, using the
    // config's extra params to locate the log.
    result.exceptionOrNull()?.let { error ->
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            StringFogHolder.impl.decrypt(
                byteArrayOf(-37, 31, 41, -75, 7, -79, 29, -73, -46, 24, 32, -69, 42, -75),
                byteArrayOf(-105, 118, 71, -46, 68, -48, 110, -61)
            ),
            "online listen engine init failed: ${error.message}",
            'E'
        )
        withContext(Dispatchers.Main) {
            // Every failure is reported with code 2001114, which mapReason would treat as
            // ENGINE_ERROR. A fixed decrypted text stands in when the exception has no message.
            onError(
                ErrorCodes.ENGINE_INITIALIZATION_FAILED,
                error.message ?: StringFogHolder.impl.decrypt(
                    byteArrayOf(
                        -30, -55, -98, -122, 105, -99, 70, 3, -28, -44, -122, -118, 105, -40, 3, 1,
                        -22, -50, -100, -118, 39, -111, 8, 6, -7, -121, -108, -114, 110, -108, 3, 11
                    ),
                    byteArrayOf(-115, -89, -14, -17, 7, -8, 102, 111)
                )
            )
        }
    }
}
