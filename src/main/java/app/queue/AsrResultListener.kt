/*
 * Receives speech-recognition callbacks, pulls the text and a final flag out of the JSON, and
 * applies them to the shared OfflineSession while holding its stateLock. Results whose epoch no
 * longer matches session.asrGeneration are dropped. A partial identical to the pending one is
 * ignored. A final result clears the pending partial and advances chunkCounter, while a new
 * partial is stored and, in segment mode, submitted to segmentQueue. After the lock is released,
 * the session callback is notified and a worker is started if the submission asks for one.
 */
package app.queue

import app.crypto2.StringFogHolder
import co.rendania.offline.TmkOfflineSdk.AsrListener
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

/**
 * epoch is fixed per listener and compared against session.asrGeneration, so callbacks arriving
 * after the generation changes have no effect.
 */
internal class AsrResultListener(
    private val epoch: Int,
    private val session: OfflineSession,
) : AsrListener {

    override fun onResult(state: Int, json: String?) {
        SdkDiagnosisManager.logSdk(
            StringFogHolder.decryptor.decrypt(byteArrayOf(5, -86, -94, 94, 78, 33, 75, 2, 26, -79, -79, 83, 71, 59, 81, 21, 52, -73, -67, 73), byteArrayOf(85, -61, -46, 59, 34, 72, 37, 103)),
            "ASR raw callback: state=$state json=$json epoch=$epoch",
        )

        // Blank input, a missing text field and any exception during extraction all yield null, so
        // malformed JSON is logged and ignored instead of throwing out of the callback.
        val parsed = try {
            if (!json.isNullOrBlank()) {
                val text = OfflineSession.extractJsonField(json, StringFogHolder.decryptor.decrypt(byteArrayOf(), byteArrayOf(-20, -7, 117, 26, 124, 74, -65, 41)))
                if (text != null) {
                    val isFinal = OfflineSession.extractJsonField(json, StringFogHolder.decryptor.decrypt(byteArrayOf(), byteArrayOf())) == StringFogHolder.decryptor.decrypt(byteArrayOf(), byteArrayOf())
                    text to isFinal
                } else null
            } else null
        } catch (_: Exception) {
            null
        }

        if (parsed == null) {
            SdkDiagnosisManager.logSdk(
                StringFogHolder.decryptor.decrypt(byteArrayOf(-3, 99, 111, 81, 9, 64, -82, -77, -30, 120, 124, 92, 0, 90, -76, -92, -52, 126, 112, 70), byteArrayOf(-83, 10, 31, 52, 101, 41, -64, -42)),
                "ASR parse returned null, json=$json",
                'W',
            )
            return
        }

        val (text, isFinal) = parsed
        var finalText = text
        var enqueuedSegment: SingleSlotQueue.Submission? = null
        // Read before the increment, so a final result reports the chunk it closes: with
        // chunkCounter at 3, the callback gets chunkId 3 and the counter becomes 4.
        var chunkIdForLog: Int
        synchronized(session.stateLock) {
            if (epoch != session.asrGeneration) {
                SdkDiagnosisManager.logSdk(
                    StringFogHolder.decryptor.decrypt(byteArrayOf(-112, 82, 46, 118, -10, 76, 23, -125, -113, 73, 61, 123, -1, 86, 13, -108, -95, 79, 49, 97), byteArrayOf(-64, 59, 94, 19, -102, 37, 121, -26)),
                    "ASR result dropped (stale epoch=$epoch, current=${session.asrGeneration}) isFinal=$isFinal text=\"$text\"",
                    'W',
                )
                return
            }
            // Returns before any logging, callback or enqueue, so repeated identical partials
            // produce no downstream work.
            if (!isFinal && text == session.pendingText) return

            chunkIdForLog = session.chunkCounter
            if (isFinal) {
                // A blank final reuses the last partial when there is one; otherwise the blank
                // text is still passed on as final.
                if (finalText.isBlank() && session.pendingText.isNotBlank()) {
                    finalText = session.pendingText
                    SdkDiagnosisManager.logSdk(
                        StringFogHolder.decryptor.decrypt(byteArrayOf(-40, 84, 127, -67, -42, 116, 40, -57, -57, 79, 108, -80, -33, 110, 50, -48, -23, 73, 96, -86), byteArrayOf(-120, 61, 15, -40, -70, 29, 70, -94)),
                        "ASR final empty, fallback to last partial: \"$finalText${session.chunkCounter}",
                        'W',
                    )
                } else if (finalText.isBlank()) {
                    SdkDiagnosisManager.logSdk(
                        StringFogHolder.decryptor.decrypt(byteArrayOf(-2, 44, -29, 18, 37, 105, -35, -94, -31, 55, -16, 31, 44, 115, -57, -75, -49, 49, -4, 5), byteArrayOf(-82, 69, -109, 119, 73, 0, -77, -57)),
                        "ASR final empty, skip MT sid=${session.chunkCounter}",
                        'W',
                    )
                }
                session.pendingText = ""
                if (session.mtEnabled) {
                    session.segmentState.feedText(finalText, true)
                }
                session.chunkCounter++
            } else {
                session.pendingText = text
                if (session.mtEnabled) {
                    session.segmentState.feedText(text, false)
                    if (session.isSegmentMode) {
                        val segment = OfflineSession.buildSegment(session, text)
                        if (segment != null) {
                            // The submission is kept so the worker can be started after stateLock
                            // is released, not while holding it.
                            enqueuedSegment = session.segmentQueue.submit(segment, key = segment.key, revision = segment.seq)
                        }
                    }
                }
            }
        }

        SdkDiagnosisManager.logSdk(
            StringFogHolder.decryptor.decrypt(byteArrayOf(65, 104, 18, -59, 42, -49, 80, 0, 94, 115, 1, -56, 35, -43, 74, 23, 112, 117, 13, -46), byteArrayOf(17, 1, 98, -96, 70, -90, 62, 101)),
            "ASR result: state=$state isFinal=$isFinal text=\"$finalText$chunkIdForLog",
        )
        // Runs outside stateLock, so callback code never executes while the session state is
        // locked.
        session.callback.onAsrResult(finalText, isFinal, chunkId = chunkIdForLog)

        // A worker is started only when submit reports needsWorker, using the ticket it returned.
        enqueuedSegment?.let { submission ->
            if (submission.needsWorker) {
                session.startWorker(submission.ticket)
            }
        }
    }

    /**
     * SDK log messages are discarded.
     */
    override fun onLog(msg: String) {}
}
