/*
 * Starts an offline recognition session from an SdkConfig: the engine is started, an OfflineSession
 * keeps the session's state and AsrResultListener hands the engine's results to it.
 */
package co.rendania.offlinesdk

import android.content.Context
import app.queue.AsrResultListener
import app.queue.OfflineSession
import app.queue.SegmentEventSink
import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import util2.AsrSessionHandle
import util2.SdkInitializer

/**
 * Opens a recognition session on the ASR model of [config]; results go to [callback] and, with MT
 * on, the cut segments to [sink]. Feed 16-bit PCM to the handle's session, and close the handle to
 * end it. Null when the engine cannot open the model.
 */
fun startAsrSession(context: Context, config: SdkConfig, callback: AsrResultCallback, sink: SegmentEventSink? = null): AsrSessionHandle? {
    SdkInitializer.initialize(context.applicationContext)
    val session = OfflineSession(callback, sink, config.sourceLang, config.targetLang, config.enableMt, isSegmentMode = false)
    val listener = AsrResultListener(session.asrGeneration, session)
    val engineSession = TmkOfflineSdk.createAsrSession(AsrConfig(config.asrModelDir, config.sourceLang), listener)
    if (engineSession == null) {
        SdkDiagnosisManager.logSdk(SdkInitializer.LOG_TAG, "asr session refused lang=${config.sourceLang} dir=${config.asrModelDir}", 'W')
        return null
    }
    SdkDiagnosisManager.logSdk(SdkInitializer.LOG_TAG, "asr session started lang=${config.sourceLang}->${config.targetLang} mt=${config.enableMt}")
    return AsrSessionHandle(engineSession, callback)
}
