/*
 * Sets up a translation channel on top of the SDK's abstract channel engine. init stores the
 * channel config and picks an engine name from the transfer mode or the scenario. It reads a uuid
 * and device info from the config's extra params, with fallbacks, and registers telemetry with
 * them. It then builds the audio session and the dialog client, sends the client's state changes
 * to onChannelStateChanged, and starts the engine on an IO coroutine. config, session and
 * audioInput are lateinit, so reading them before init runs throws.
 */
package app.translation.channel

import android.content.Context
import app.crypto2.StringFogHolder
import app.payload.DialogClient
import app.telemetry.CastTelemetryContext
import app.translation.session.AudioSession
import app.translation.session.TelemetryConfig
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.Scenario
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TranslationChannelEngine2 : AbstractChannelEngine() {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; Main is only the
     * default, and the launch in init switches to IO.
     */
    val scope         = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * init fills this through updateConfig with the device info, engine name and uuid it resolves.
     */
    val history       = TelemetryConfig()

    companion object {
        // Reading TAG before anything assigns it throws UninitializedPropertyAccessException.
        lateinit var TAG: String
    }

    // region: fields
    lateinit var config      : TmkTransChannelConfig
    lateinit var session     : AudioSession
    lateinit var audioInput  : DialogClient
    /**
     * ConcurrentHashMap lets the Main and IO coroutines read and write entries without extra
     * locking.
     */
    val pendingRequests      = ConcurrentHashMap<String, CompletableDeferred<*>>()
    // endregion

    override fun init(context: Context, channelConfig: TmkTransChannelConfig, onSuccess: () -> Unit, onError : (Int, String) -> Unit) {
        // Turns each pair of byte arrays below into the string used as an engine name, an
        // extra-param key or a default value.
        val fog = StringFogHolder.Decryptor
        // region: 初始化配置与遥测
        config = channelConfig

        // Engine name: from the transfer mode, otherwise from the scenario
        val engineName = when (config.transModeType) {
            TransModeType.TRANS_ASR_WS  -> fog.decrypt(byteArrayOf(-19, -52, 86, 2, 91, -25, -78, -2, -23, -41, 92, 31), byteArrayOf(-99, -66, 51, 113, 62, -119, -58, -97))
            TransModeType.TRANS_STT_ASR -> fog.decrypt(byteArrayOf(-39, 127, -86, -71, 36, -28), byteArrayOf(-75, 22, -39, -51, 65, -118, 123, 95))
            TransModeType.TRANS_LLM_WS  -> fog.decrypt(byteArrayOf(-4, 44, 109, -68, 120, -81, -2, 19, -30), byteArrayOf(-112, 69, 30, -56, 29, -63, -72, 114))
            TransModeType.TRANS_AUDIO   -> fog.decrypt(byteArrayOf(36, 54, -36, 101, -73, -25, -70, 68), byteArrayOf(75, 88, -71, 49, -40, -88, -44, 33))
             else -> when (config.scenario) {
                // region: 模式映射
                Scenario.SCENE_DICTATION -> fog.decrypt(byteArrayOf(-107, 114, 124, -44, 19, -103, -93, 105, -111, 105, 118, -55), byteArrayOf(-27, 0, 25, -89, 118, -9, -41, 8))
                Scenario.SCENE_CONFER    -> fog.decrypt(byteArrayOf(9, -73, 30, 0, 73, 3), byteArrayOf(101, -34, 109, 116, 44, 109, -50, -8))
                Scenario.SCENE_CONVRSATION   -> fog.decrypt(byteArrayOf(74, 99, -97, -45, -79, 43, 112, -21, 84), byteArrayOf(38, 10, -20, -89, -44, 69, 54, -118))
                Scenario.SCENE_AUDIO_2_TEXT  -> fog.decrypt(byteArrayOf(-112, -29, -53, -69, 62, -50, -17, -44), byteArrayOf(-1, -115, -82, -17, 81, -127, -127, -79))
                 else -> fog.decrypt(byteArrayOf(-44, -98, -88, -37, -61, -68, -23), byteArrayOf(-95, -16, -61, -75, -84, -53, -121, 100))
            }
        }

        // takeIf drops blank values. If the first key maps to "  " and the second to "abc", uuid
        // becomes "abc". If both are missing or blank, the fixed default is used.
        val uuid = config.extraParams[fog.decrypt(byteArrayOf(-94, 64, 109, 93, 14, 49, -35, -99, -79, 91, 98, 86, 34, 0, -39, -98, -77), byteArrayOf(-42, 50, 12, 51, 125, 110, -72, -13))]?.toString()?.takeIf { it.isNotBlank() }
            ?: config.extraParams[fog.decrypt(byteArrayOf(-3, 79, -22, 86, 101, 80, 49, 11, -32, 83, -18, 118, 119, 120, 58), byteArrayOf(-119, 61, -117, 56, 22, 21, 95, 108))]?.toString()?.takeIf { it.isNotBlank() }
            ?: fog.decrypt(byteArrayOf(-94, 18, 59, -37, -49, 79), byteArrayOf(-51, 124, 87, -78, -95, 42, 16, 124))
        // Unlike uuid, there is no blank check here, so a blank value under an earlier key is
        // kept. Only a missing or null value falls through to the next key and finally to the
        // default.
        val deviceInfo = config.extraParams[fog.decrypt(byteArrayOf(-59, 21, 1, 9, 73, 55, 43, -59, -47, 21), byteArrayOf(-95, 112, 119, 96, 42, 82, 127, -68))]?.toString()
            ?: config.extraParams[fog.decrypt(byteArrayOf(-35, 61, 62, -110, 125, 106, -55, -58, -62, 43, 52, -102), byteArrayOf(-83, 79, 81, -10, 8, 9, -67, -117))]?.toString()
                ?: config.extraParams[fog.decrypt(byteArrayOf(-8, 77, 3, -38, -14, 74, -42, -28, -23, 82, 9), byteArrayOf(-120, 63, 108, -66, -121, 41, -94, -86))]?.toString()
                ?: fog.decrypt(byteArrayOf(104, -25, -72, 105, 51, -51, 66), byteArrayOf(29, -119, -45, 7, 92, -70, 44, -60))
        // transModeType receives the resolved engine name, not the TransModeType enum value.
        val telemetryContext = CastTelemetryContext(sourceLang = config.sourceLang, targetLang = config.targetLang, transModeType = engineName, uuid = uuid, deviceInfo = deviceInfo)

        // Telemetry is set up before the session and client are built, so it is in place when
        // startEngine runs.
        TmkTranslationSDK.getOrCreateLingCastTelemetry(telemetryContext, true)
        history.updateConfig(deviceInfo, engineName, uuid)
        // endregion
        // region: 创建音频会话与客户端
        session = AudioSession(engineName, uuid, config.sourceLang, config.targetLang)
        audioInput = DialogClient().apply {
            // Passes all five state values unchanged to the base engine's handler.
            onStateChanged = { state, reason, message, detail, code -> onChannelStateChanged(state, reason, message, detail, code)}
        }
        // The local copy means the coroutine works with this client even if a later init replaces
        // audioInput.
        val client = audioInput

        // init returns before startEngine finishes, so the caller learns the result only through
        // onSuccess or onError.
        scope.launch(Dispatchers.IO) {
            startEngine(client, context, channelConfig, onSuccess, onError)
        }
        // endregion
    }
}
