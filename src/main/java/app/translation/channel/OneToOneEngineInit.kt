/*
 * Brings up the online one-to-one translation engine and reports the outcome through the two
 * callbacks. run() builds the RTC, business and diagnosis parameters, initialises the engine,
 * attaches an EngineEventRelay to the session's dialog client and starts the engine. All of these
 * steps sit inside one runCatching block, so a throw at any step lands in the same failure path.
 * On success it switches to the main dispatcher to run IdleStateReport with onReady. On failure
 * it writes an error-level workflow log entry, then runs EngineInitErrorReport with onError on the
 * main dispatcher.
 */
package app.translation.channel

import android.content.Context
import app.config.ServerConfig
import app.constants.AppLabels
import app.crypto2.StringFogHolder
import app.api.ApiEndpoint
import app.keys.AppKeys
import app.payload.DialogClient
import app.result.RtcEngineParams
import app.storage.KvStore
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.BusinessParams
import co.rendania.sdk.common.models.LingCastParams
import co.rendania.translation.config.TmkTransChannelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OneToOneEngineInit(
    private val client: DialogClient,
    private val context: Context,
    private val config: TmkTransChannelConfig,
    private val session: TranslationChannelEngine,
    private val onReady: () -> Unit,
    private val onError: (Int, String) -> Unit
) {
    /**
     * Each call drives exactly one of onReady or onError, because a Result is either a success or
     * a failure, and the callback always runs after switching to Dispatchers.Main.
     */
    suspend fun run() {
        val result = runCatching {
            val rtcParams = RtcEngineParams(RtcEngineParams.DEFAULT_APP_ID)
            val engineBaseUrl = ServerConfig.engineBaseUrl
            // The third argument is read from KvStore under AppKeys.userTokenKey, with AppLabels.text
            // as the fallback value.
            val businessParams = BusinessParams(ApiEndpoint.DEFAULT, ServerConfig.businessUrl, KvStore.getString(AppKeys.userTokenKey, AppLabels.text))
            val ok = client.initialize(
                context,
                rtcParams,
                engineBaseUrl,
                businessParams,
                LingCastParams(
                    SdkDiagnosisManager.workflowDir(config.extraParams),
                    SdkDiagnosisManager.workflowLogName()
                )
            )

            // A false return from initialize is turned into an exception so it takes the same
            // logging and onError route as a thrown error. The exception message is produced by
            // StringFogHolder from the key and IV arrays built below.
            if (!ok) {
                val fogKey = ByteArray(32).also { arr ->
                    arr[0] = 0x76; arr[1] = 0x31; arr[2] = 0x17; arr[3] = 0x5A; arr[4] = 0x23; arr[5] = 0x1A; arr[6] = 0xB7.toByte(); arr[7] = 0xF5.toByte(); arr[8] = 0x1A; arr[9] = 0x28
                    arr[10] = 0x0B; arr[11] = 0x52; arr[12] = 0x0A; arr[13] = 0x1E; arr[14] = 0xA7.toByte(); arr[15] = 0xF5.toByte(); arr[16] = 0x1A; arr[17] = 0x2D; arr[18] = 0x0B; arr[19] = 0x51
                    arr[20] = 0x40; arr[21] = 0x12; arr[22] = 0xAA.toByte(); arr[23] = 0xE8.toByte(); arr[24] = 0x4E; arr[25] = 0x78; arr[26] = 0x1F; arr[27] = 0x5C
                    arr[28] = 0x09; arr[29] = 0x17; arr[30] = 0xA1.toByte(); arr[31] = 0xE5.toByte()
                }
                val fogIv = ByteArray(8).also { arr ->
                    arr[0] = 0x3A; arr[1] = 0x58; arr[2] = 0x79; arr[3] = 0x3D; arr[4] = 0x60; arr[5] = 0x7B; arr[6] = 0xC4.toByte(); arr[7] = 0x81.toByte()
                }
                throw IllegalStateException(StringFogHolder.impl.decrypt(fogKey, fogIv))
            }

            // When dialogClient is null the relay is not attached, but the engine is still
            // started. When a dialog client exists, the relay is assigned before start is called.
            session.dialogClient?.callback = EngineEventRelay(session)

            // A null mode in the channel config falls back to ONE_TO_ONE.
            val transModeType = config.transModeType ?: TransModeType.ONE_TO_ONE
            client.start(2, transModeType, session.eventListener)
        }

        if (result.isSuccess) {
            withContext(Dispatchers.Main) { IdleStateReport(session, onReady)() }
        }
        // The log line interpolates ex.message, which Kotlin prints as the text null for
        // exceptions created without a message.
        result.exceptionOrNull()?.let { ex ->
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                StringFogHolder.impl.decrypt(
                    ByteArray(14).also { arr ->
                        arr[0] = 0xB1.toByte(); arr[1] = 0xC1.toByte(); arr[2] = 0xFA.toByte(); arr[3] = 0xF3.toByte(); arr[4] = 0x4E; arr[5] = 0x10; arr[6] = 0x22; arr[7] = 0xAA.toByte(); arr[8] = 0xB8.toByte(); arr[9] = 0xC6.toByte(); arr[10] = 0xF3.toByte(); arr[11] = 0xFD.toByte(); arr[12] = 0x63; arr[13] = 0x14
                    },
                    ByteArray(8).also { arr ->
                        arr[0] = 0xFD.toByte(); arr[1] = 0xA8.toByte(); arr[2] = 0x94.toByte(); arr[3] = 0x94.toByte(); arr[4] = 0x0D; arr[5] = 0x71; arr[6] = 0x51; arr[7] = 0xDE.toByte()
                    }
                ),
                "online one-to-one engine init failed: ${ex.message}",
                'E'
            )
            withContext(Dispatchers.Main) { EngineInitErrorReport(onError, ex)() }
        }
    }
}
