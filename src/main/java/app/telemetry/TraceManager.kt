/*
 * Collects timing data for a session's setup steps (create dialog, join room, subscribe) and for
 * individual traces, and sends it as events through TmkTrackEvent. Trace records sit in an
 * insertion-ordered map keyed by the trimmed trace id. One lock object guards that map, the
 * config, the setup timestamps and the flags. Each new trace gets a 20-second timeout on a single
 * daemon scheduler thread, and the timeout ends the trace. Ending a trace removes it, cancels its
 * timeout and uploads its stage events, unless its VAD end falls under 3 s after its start.
 * Parameter maps are built under the lock, while track calls run outside it.
 */
package app.telemetry

import app.crypto2.StringFogHolder
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.trackevent.TmkTrackEvent
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** Collects session and per-trace timings and reports them through [TmkTrackEvent]. */
class TraceManager(initialConfig: CastTelemetryContext) {
    /**
     * Stateless helpers shared by every instance; they read no instance fields except through the
     * manager passed in.
     */
    companion object {
        val TAG: String = StringFogHolder.stringFog.decrypt(
            byteArrayOf(76, -63, -18, 80, -10, -17, -35, -50, 121, -33, -15, 72, -19, -32, -39, -26, 125, -34),
            byteArrayOf(24, -84, -123, 28, -97, -127, -70, -115)
        )

        /**
         * Marked daemon so the scheduler's worker thread does not keep the process alive on its
         * own.
         */
        private fun newDaemonThread(runnable: Runnable): Thread = Thread(
            runnable,
            StringFogHolder.stringFog.decrypt(
                byteArrayOf(111, 20, 126, 52, 64, 11, 62, -84, 120, 24, 102, 109, 1, 22, 34, -86, 120, 18),
                byteArrayOf(27, 121, 21, 25, 44, 98, 80, -53)
            )
        ).apply { isDaemon = true }

        /**
         * Runs on the scheduler thread when a trace's 20 s timeout fires. endTrace removes the
         * record under the lock, so if the trace already ended this finds nothing and returns.
         */
        private fun expireTrace(manager: TraceManager, traceId: String) {
            manager.endTrace(traceId)
        }

        /**
         * Every event goes out with the same fixed second argument and the caller's map. The map
         * is passed through, so callers build a fresh map for each event.
         */
        fun track(eventName: String, data: HashMap<String, Any>) {
            TmkTrackEvent.track(
                eventName,
                StringFogHolder.stringFog.decrypt(
                    byteArrayOf(-15, 94, -70, -121, 58, 63, 111, -101, -18, 67, -75, -108),
                    byteArrayOf(-67, 55, -44, -32, 121, 94, 28, -17)
                ),
                data
            )
        }

        /**
         * Null inputs are replaced before formatting. For example, (null, "boom") gives "code:-1,
         * message:boom" and (5, null) gives "code:5, message:".
         */
        fun formatResult(code: Int?, message: String?): String {
            val safeCode = code ?: -1
            val safeMessage = message ?: ""
            return "code:$safeCode, message:$safeMessage"
        }

        /**
         * Sends stage events in the order ASR, translation, TTS, then a summary, and stops at the
         * first stage whose timestamp is still 0, sending fallback events instead. Each stage
         * value is measured from startedAtMs. For example, startedAtMs 1_000 and asrAtMs 1_800
         * give 800.
         */
        fun uploadSession(record: CastTraceRecord) {
            val params = buildSessionMap(record)
            val fog = StringFogHolder.stringFog
            // ASR never marked: three events carrying only the session fields are sent, and no
            // stage events follow.
            if (record.asrAtMs == 0L) {
                track(
                    fog.decrypt(
                        byteArrayOf(98, 77, 25, 16, -26, -128, 11, -15, 81, 69, 4, 5, -38, -121, 25, -20, 98, 64),
                        byteArrayOf(14, 36, 119, 119, -123, -31, 120, -123)
                    ), params
                )
                track(
                    fog.decrypt(
                        byteArrayOf(126, -50, -117, -3, 15, 110, -21, -117, 77, -45, -105, -5, 2, 124, -57, -103, 115, -50, -119, -2),
                        byteArrayOf(18, -89, -27, -102, 108, 15, -104, -1)
                    ), params
                )
                track(fog.decrypt(byteArrayOf(), byteArrayOf(-50, 11, 30, 120, -35, -47, -74, -7)), params)
                return
            }
            val asrEvent = fog.decrypt(
                byteArrayOf(-58, -54, -119, 108, 109, -78, 95, -59, -11, -62, -108, 121, 81, -96, 89, -46, -55),
                byteArrayOf(-86, -93, -25, 11, 14, -45, 44, -79)
            )
            // Copied so the stage value stays out of params, which the later fallback events reuse
            // unchanged.
            val asrParams = HashMap(params)
            asrParams[fog.decrypt(byteArrayOf(), byteArrayOf())] = record.asrAtMs - record.startedAtMs
            track(asrEvent, asrParams)
            // ASR was reached but translation was not, so two fallback events follow the ASR
            // event.
            if (record.translateAtMs == 0L) {
                track(
                    fog.decrypt(
                        byteArrayOf(-15, 41, 43, 97, -64, 127, 124, 13, -62, 52, 55, 103, -51, 109, 80, 31, -4, 41, 41, 98),
                        byteArrayOf(-99, 64, 69, 6, -93, 30, 15, 121)
                    ), params
                )
                track(fog.decrypt(byteArrayOf(), byteArrayOf(-123, -10, -5, -71, -10, -121, -7, 64)), params)
                return
            }

            val translationEvent = fog.decrypt(byteArrayOf(), byteArrayOf())
            val translationParams = HashMap(params)
            translationParams[fog.decrypt(byteArrayOf(), byteArrayOf())] = record.translateAtMs - record.startedAtMs
            track(translationEvent, translationParams)
            // Translation was reached but TTS was not; one fallback event ends the upload.
            if (record.ttsAtMs == 0L) {
                track(fog.decrypt(byteArrayOf(), byteArrayOf(-99, 63, -21, -11, -94, -61, 81, -47)), params)
                return
            }

            val ttsEvent = fog.decrypt(byteArrayOf(), byteArrayOf())
            val ttsParams = HashMap(params)
            ttsParams[fog.decrypt(byteArrayOf(), byteArrayOf())] = record.ttsAtMs - record.startedAtMs
            track(ttsEvent, ttsParams)

            // Reached only when all three stage timestamps are non-zero.
            val summaryEvent = fog.decrypt(
                byteArrayOf(-56, -48, -110, -50, -80, -70, 6, -5, -5, -40, -112, -59, -116, -81, 28, -30, -63, -26, -97, -58, -96, -81),
                byteArrayOf(-92, -71, -4, -87, -45, -37, 117, -113)
            )
            // The summary map holds the stage offsets together, each again measured from
            // startedAtMs.
            val summaryParams = HashMap(params)
            summaryParams[fog.decrypt(byteArrayOf(), byteArrayOf())] = record.ttsAtMs - record.startedAtMs
            summaryParams[fog.decrypt(byteArrayOf(), byteArrayOf())] = record.asrAtMs - record.startedAtMs
            summaryParams[fog.decrypt(byteArrayOf(), byteArrayOf())] = record.translateAtMs - record.startedAtMs
            summaryParams[fog.decrypt(byteArrayOf(), byteArrayOf())] = record.ttsAtMs - record.startedAtMs
            track(summaryEvent, summaryParams)
        }

        /**
         * Builds the fields shared by every event of one trace. A blank mode or engine name is
         * replaced by a fixed fallback string, while the languages are passed through even when
         * blank.
         */
        fun buildSessionMap(record: CastTraceRecord): HashMap<String, Any> {
            val fog = StringFogHolder.stringFog
            return hashMapOf<String, Any>(
                fog.decrypt(
                    byteArrayOf(71, -65, 105, 76, -45, -26, -59),
                    byteArrayOf(51, -51, 8, 47, -74, -81, -95, -21)
                ) to record.traceId,
                fog.decrypt(byteArrayOf(), byteArrayOf(73, 123, -79, 46, -121, -70, -7, -58)) to record.modeName.ifBlank {
                    fog.decrypt(
                        byteArrayOf(21, 109, -15, 72, 12, 86, -85),
                        byteArrayOf(96, 3, -102, 38, 99, 33, -59, 68)
                    )
                },
                fog.decrypt(byteArrayOf(), byteArrayOf(1, -101, 91, 98, 122, -100, -98, -44)) to record.transEngineName.ifBlank {
                    fog.decrypt(
                        byteArrayOf(-116, 96, 114, 27, 108, -4, 43),
                        byteArrayOf(-7, 14, 25, 117, 3, -117, 69, 72)
                    )
                },
                fog.decrypt(byteArrayOf(), byteArrayOf(64, -117, 37, 3, -64, -80, 54, -56)) to record.sourceLanguage,
                fog.decrypt(byteArrayOf(), byteArrayOf(10, 42, -77, -63, 4, 17, 77, -50)) to record.targetLanguage,
            )
        }
    }

    /**
     * Replaced by updateConfig. baseParams reads it for event fields, and startTrace reads it for
     * defaults on new traces.
     */
    private var config: CastTelemetryContext = initialConfig
    /**
     * Shared monitor for sessions, config, the setup timestamps, closed and simulSuccessReported.
     */
    internal val lock = Any()
    /**
     * A single thread, so timeout tasks run one at a time.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable -> newDaemonThread(runnable)
    }
    /**
     * Active traces keyed by trimmed id; entries leave through endTrace or shutdown.
     */
    private val sessions = LinkedHashMap<String, CastTraceRecord>()
    /**
     * Setup timestamps in epoch milliseconds, where 0 means not recorded. trackSimulSuccess
     * subtracts each start from its end.
     */
    internal var createStartTime = 0L
    internal var createEndTime = 0L
    internal var joinStartTime = 0L
    internal var joinEndTime = 0L
    internal var subscribeStartTime = 0L
    internal var subscribeEndTime = 0L

    // Set once by shutdown; later trace and config updates are ignored.
    private var closed = false

    // Guards trackSimulSuccess so it fires only once per session.
    private var simulSuccessReported = false

    /**
     * Turns a null or blank id into a no-op and trims the rest. Lookup, check and action all run
     * under the lock, so a check such as "not yet marked" and the marking that follows cannot
     * interleave with another thread. An unknown id does nothing.
     */
    fun applyToSession(rawTraceId: String?, check: (CastTraceRecord) -> Boolean, action: (CastTraceRecord) -> Unit) {
        val traceId = rawTraceId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        synchronized(lock) {
            val record = sessions[traceId] ?: return
            if (check(record)) {
                action(record)
            }
        }
    }

    /**
     * Reads config, so the callers in this class call it inside the lock. A blank orgId, mode or
     * engine name gets a fixed fallback string.
     */
    fun baseParams(): HashMap<String, Any> {
        val fog = StringFogHolder.stringFog
        return hashMapOf<String, Any>(
            fog.decrypt(
                byteArrayOf(-98, -117, 63, 110, 21, -24, -6, -85, -118, -117),
                byteArrayOf(-6, -18, 73, 7, 118, -115, -82, -46)
            ) to config.orgId.ifBlank {
                fog.decrypt(
                    byteArrayOf(96, -52, 23, 77, -100, 35, -53),
                    byteArrayOf(21, -94, 124, 35, -13, 84, -91, 94)
                )
            },
            fog.decrypt(byteArrayOf(), byteArrayOf(29, -50, -82, 117, 60, 75, -30, 79)) to config.modeName.ifBlank {
                fog.decrypt(
                    byteArrayOf(-70, 79, 36, 43, 100, -104, 102),
                    byteArrayOf(-49, 33, 79, 69, 11, -17, 8, 65)
                )
            },
            fog.decrypt(byteArrayOf(), byteArrayOf(63, -54, -124, 88, 13, -33, 98, 2)) to config.transEngineName.ifBlank {
                fog.decrypt(
                    byteArrayOf(79, 20, 75, 105, 99, -8, -4),
                    byteArrayOf(58, 122, 32, 7, 12, -113, -110, -88)
                )
            },
        )
    }

    /**
     * The status code reported here is 1 after a failed create or a non-create recordResult, 2
     * after a failed join and 3 after a failed subscribe.
     */
    fun trackStatus(status: Int) {
        val fog = StringFogHolder.stringFog
        val params = synchronized(lock) {
            val params = baseParams()
            params[fog.decrypt(
                byteArrayOf(47, -57, 1, 114, -76, 23, 73, -18, 44),
                byteArrayOf(73, -90, 104, 30, -48, 67, 48, -98)
            )] = status
            params
        }
        track(fog.decrypt(byteArrayOf(), byteArrayOf(-59, -67, 112, -128, 95, -107, 27, 83)), params)
    }

    /**
     * After shutdown the new config is dropped and the old one stays.
     */
    fun updateConfig(config: CastTelemetryContext) {
        synchronized(lock) {
            if (closed) return
            this.config = config
        }
    }

    /**
     * Any createStartTime set here is overwritten when recordCreateDialog runs, because that
     * method derives the start from its cost argument.
     */
    fun markCreateStart() {
        synchronized(lock) {
            createStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Starts a new setup cycle: it clears the once-only flag and the join and subscribe
     * timestamps, then derives createStartTime back from the reported cost. For example, endMs
     * 10_000 and cost 1_500 give a start of 8_500. A negative cost is clamped to 0, so start
     * equals end.
     */
    fun recordCreateDialog(createCostMs: Long, success: Boolean, roomNo: String, localizedMessage: String?, errorCode: Int?) {
        val fog = StringFogHolder.stringFog
        // Clear join/subscribe timestamps from any prior session so they don't bleed into this session's simulSuccess.
        val params = synchronized(lock) {
            simulSuccessReported = false
            joinStartTime = 0L
            joinEndTime = 0L
            subscribeStartTime = 0L
            subscribeEndTime = 0L
            val endMs = System.currentTimeMillis()
            createEndTime = endMs
            createStartTime = endMs - createCostMs.coerceAtLeast(0L)
            val params = baseParams()
            // A successful create carries the room number, and a failed one carries the formatted
            // code and message.
            if (success) {
                params[fog.decrypt(byteArrayOf(), byteArrayOf(-47, 62, -116, 112, -100, 98, 3, -87))] = roomNo
            } else {
                params[fog.decrypt(
                    byteArrayOf(-88, -81, 4, 38, -101, -12, 118, -86, -66, -68, 17, 44),
                    byteArrayOf(-51, -35, 118, 73, -23, -71, 19, -39)
                )] = formatResult(errorCode, localizedMessage)
            }
            params
        }
        SdkDiagnosisManager.d(
            TAG,
            "recordCreateDialog tracker=" + System.identityHashCode(this) + " costMs=" + createCostMs + " success=" + success +
                    " createStart=" + createStartTime + " createEnd=" + createEndTime
        )

        // The event is sent outside the lock, after the log line.
        track(if (success) {
            fog.decrypt(
                byteArrayOf(-55, 22, 7, 12, 77, -128, -102, -76, -33, 30, 30, 28, 126, -69, -112, -89, -42, 16, 13, 38, 82, -86, -102, -91),
                byteArrayOf(-70, 127, 106, 121, 33, -33, -7, -58)
            )
        } else {
            fog.decrypt(
                byteArrayOf(66, 115, 116, 91, 118, 93, 126, 45, 84, 123, 109, 75, 69, 102, 116, 62, 93, 117, 126, 113, 124, 99, 116, 51, 85),
                byteArrayOf(49, 26, 25, 46, 26, 2, 29, 95)
            )
        }, params)
        // A failed create also sends a status event with code 1.
        if (!success) {
            trackStatus(1)
        }
    }

    /**
     * Stamps joinEndTime whatever the outcome, then sends a success or failure event, followed by
     * status 2 on failure.
     */
    fun recordJoinRoom(success: Boolean) {
        val params = synchronized(lock) {
            joinEndTime = System.currentTimeMillis()
            baseParams()
        }

        val fog = StringFogHolder.stringFog
        track(if (success) {
            fog.decrypt(
                byteArrayOf(-98, 52, -48, 3, 15, 126, -119, -38, -124, 51, -30, 4, 12, 78, -114, -22, -98, 40, -34, 21),
                byteArrayOf(-19, 93, -67, 118, 99, 33, -29, -75)
            )
        } else {
            fog.decrypt(
                byteArrayOf(-56, -55, -13, 70, -112, 119, 93, -40, -46, -50, -63, 65, -109, 71, 90, -24, -35, -63, -9, 95, -104),
                byteArrayOf(-69, -96, -98, 51, -4, 40, 55, -73)
            )
        }, params)
        if (!success) {
            trackStatus(2)
        }
    }

    /**
     * Stamps subscribeEndTime whatever the outcome. Success then tries the combined success event,
     * and failure sends status 3.
     */
    fun recordSubscribe(success: Boolean) {
        val params = synchronized(lock) {
            subscribeEndTime = System.currentTimeMillis()
            baseParams()
        }

        val fog = StringFogHolder.stringFog
        track(if (success) {
            fog.decrypt(
                byteArrayOf(-36, -61, -117, -68, -22, -5, 78, 21, -51, -11, -110, -67, -11, -5, 78, 21, -52, -55),
                byteArrayOf(-81, -86, -26, -55, -122, -92, 61, 96)
            )
        } else {
            fog.decrypt(
                byteArrayOf(-2, -70, 16, -17, -50, 3, -91, -97, -17, -116, 9, -18, -47, 3, -80, -117, -28, -65, 25),
                byteArrayOf(-115, -45, 125, -102, -94, 92, -42, -22)
            )
        }, params)
        if (success) {
            trackSimulSuccess()
        } else {
            trackStatus(3)
        }
    }

    /**
     * Sends the combined setup event at most once per cycle started by recordCreateDialog. It is
     * skipped if already sent or if createStartTime is still 0. The create time is end minus
     * start, so 8_500 to 10_000 gives 1_500, and the last field is create time plus join time.
     */
    fun trackSimulSuccess() {
        val fog = StringFogHolder.stringFog
        val params = synchronized(lock) {
            // Returning inside synchronized leaves the whole method, so no event is sent.
            if (simulSuccessReported) {
                SdkDiagnosisManager.d(TAG, "trackSimulSuccess skipped: already reported in this session tracker=" + System.identityHashCode(this))
                return
            }
            if (createStartTime == 0L) {
                SdkDiagnosisManager.w(TAG, "trackSimulSuccess skipped: no create-dialog recorded (stray/empty session) tracker=" + System.identityHashCode(this))
                return
            }
            // Set under the lock before any value is built, so a second concurrent caller takes
            // the skip branch.
            simulSuccessReported = true

            val createTime = createEndTime - createStartTime
            val joinRoomTime = joinEndTime - joinStartTime
            val subscribeRoomTime = subscribeEndTime - subscribeStartTime

            SdkDiagnosisManager.d(
                TAG,
                "trackSimulSuccess tracker=" + System.identityHashCode(this) + " createStart=" + createStartTime + " createEnd=" + createEndTime + " joinStart=" + joinStartTime + " joinEnd=" + joinEndTime + " subStart=" + subscribeStartTime + " subEnd=" + subscribeEndTime + " -> createDialogTime=" + createTime + " joinRoomTime=" + joinRoomTime
            )

            val params = baseParams()
            params[fog.decrypt(
                byteArrayOf(18, -26, 120, -125, 40, -81, 117, 124, 16, -8, 114, -123, 8, -93, 92, 112),
                byteArrayOf(113, -108, 29, -30, 92, -54, 49, 21)
            )] = createTime
            params[fog.decrypt(byteArrayOf(), byteArrayOf())] = joinRoomTime
            params[fog.decrypt(byteArrayOf(), byteArrayOf())] = subscribeRoomTime
            params[fog.decrypt(byteArrayOf(), byteArrayOf())] = createTime + joinRoomTime
            params
        }
        track(fog.decrypt(byteArrayOf(), byteArrayOf()), params)
    }

    /**
     * startTime is subtracted from the current time to move the record's start back. For example,
     * now 50_000 and startTime 2_000 give startedAtMs 48_000. Blank or null ids are ignored, and
     * nothing happens after shutdown.
     */
    fun startTrace(
        rawTraceId: String?,
        modeName: String,
        transEngineName: String,
        sourceLanguage: String,
        targetLanguage: String,
        startTime: Long,
    ) {
        var resolvedMode = modeName
        var resolvedEngine = transEngineName
        var resolvedSource = sourceLanguage
        var resolvedTarget = targetLanguage
        val traceId = rawTraceId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        synchronized(lock) {
            if (closed) return

            // Start time of this trace, offset back by startTime.
            val recordStart = System.currentTimeMillis() - startTime
            val existing = sessions[traceId]
            // The trace already exists. Non-blank arguments overwrite the stored fields and blank
            // ones keep them. The start time and timeout are left untouched, so a repeated start
            // does not extend the 20 s window.
            if (existing != null) {
                if (resolvedMode.isBlank()) {
                    resolvedMode = existing.modeName
                }
                existing.modeName = resolvedMode
                if (resolvedEngine.isBlank()) {
                    resolvedEngine = existing.transEngineName
                }
                existing.transEngineName = resolvedEngine
                if (resolvedSource.isBlank()) {
                    resolvedSource = existing.sourceLanguage
                }
                existing.sourceLanguage = resolvedSource
                if (resolvedTarget.isBlank()) {
                    resolvedTarget = existing.targetLanguage
                }
                existing.targetLanguage = resolvedTarget
                return
            }
            // Only mode and engine fall back to config for a new trace; blank languages stay
            // blank.
            if (resolvedMode.isBlank()) {
                resolvedMode = config.modeName
            }
            if (resolvedEngine.isBlank()) {
                resolvedEngine = config.transEngineName
            }
            // traceId is non-empty here, so channel is its first character.
            val channel = traceId.firstOrNull()?.toString() ?: ""
            val record = CastTraceRecord(
                traceId = traceId,
                startedAtMs = recordStart,
                modeName = resolvedMode,
                transEngineName = resolvedEngine,
                sourceLanguage = resolvedSource,
                targetLanguage = resolvedTarget,
                channel = channel,
            )
            // After 20 s the trace is ended and uploaded unless endTrace cancels this future
            // first. The future is stored on the record before the record enters the map.
            record.timeoutFuture = scheduler.schedule(
                Runnable { expireTrace(this@TraceManager, traceId) }, 20_000L, TimeUnit.MILLISECONDS
            )
            sessions[traceId] = record
            SdkDiagnosisManager.d(TAG, "startTrace traceId=$traceId")
        }
    }

    /**
     * Sets asrAtMs on the first call for a trace; later calls keep the first timestamp.
     */
    fun markSubscribeStart(rawTraceId: String?) {
        applyToSession(rawTraceId, { asrNotMarked(it) }, { markAsr(it) })
    }

    /**
     * Sets translateAtMs on the first call for a trace; later calls keep the first timestamp.
     */
    fun markSubscribeEnd(rawTraceId: String?) {
        applyToSession(rawTraceId, { translateNotMarked(it) }, { markTranslate(it) })
    }

    /**
     * Stamps ttsAtMs if it is unset, then ends and uploads the trace. endTrace runs outside this
     * lock because it takes the lock itself.
     */
    fun markStopped(rawTraceId: String?) {
        val traceId = rawTraceId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        synchronized(lock) {
            val record = sessions[traceId] ?: return
            if (record.ttsAtMs == 0L) record.ttsAtMs = System.currentTimeMillis()
        }
        endTrace(traceId)
    }

    /**
     * Sends the two loss counts with the base fields in a single event.
     */
    fun trackResult(lossIn: Int, lossOut: Int) {
        val fog = StringFogHolder.stringFog
        val params = synchronized(lock) {
            val params = baseParams()
            params[fog.decrypt(
                byteArrayOf(10, 100, 63, 17, 120),
                byteArrayOf(102, 1, 73, 116, 20, 52, -39, -52)
            )] = lossIn
            params[fog.decrypt(byteArrayOf(), byteArrayOf(37, 18, -76, -1, 16, -10, 98, -59))] = lossOut
            params
        }
        track(
            fog.decrypt(
                byteArrayOf(-67, 115, 55, 99, 60, 113, 39, -18, -114, 126, 54, 115, 49, 99, 32, -24, -76, 123, 52, 91, 51, 127, 39, -23),
                byteArrayOf(-47, 26, 89, 4, 95, 16, 84, -102)
            ), params
        )
    }

    /**
     * Runs only once. Under the lock it sets closed, empties the map and cancels pending timeouts
     * without interrupting them. The upload then happens outside the lock using the same 3 s rule
     * as endTrace. shutdownNow stops the scheduler afterwards, and later startTrace calls return
     * early.
     */
    fun shutdown() {
        val snapshot = synchronized(lock) {
            if (closed) return
            closed = true
            sessions.values.toList().also {
                sessions.clear()
                it.forEach { record ->
                    record.timeoutFuture?.cancel(false)
                }
            }
        }
        // Traces shorter than 3s are dropped instead of uploaded.
        snapshot.filter { record ->
            record.vadEndedAtMs == 0L || (record.vadEndedAtMs - record.startedAtMs) >= 3000L
        }.forEach { record ->
            uploadSession(record)
        }
        scheduler.shutdownNow()
    }

    /**
     * Because removal happens under the lock, a trace is uploaded at most once even if its timeout
     * and an explicit end race. Removing an entry also cancels its timeout.
     */
    fun endTrace(rawTraceId: String?) {
        val record = synchronized(lock) {
            val traceId = rawTraceId?.trim()?.takeIf { it.isNotEmpty() } ?: return
            sessions.remove(traceId)?.also { entry -> entry.timeoutFuture?.cancel(false)
            } ?: return
        }
        val vadEnd = record.vadEndedAtMs
        val vadDur = if (vadEnd == 0L) {
            0L
        } else {
            vadEnd - record.startedAtMs
        }
        // Traces shorter than 3s are not uploaded.
        if (vadEnd != 0L && vadDur < 3000) {
            SdkDiagnosisManager.d(TAG, record.traceId + " time is less than 3s, skip trace upload")
            return
        }
        uploadSession(record)
    }

    /**
     * Copies the record under the lock so fields read afterwards cannot change under the reader.
     * It sends a report event carrying the elapsed time since startedAtMs, then ends the trace,
     * which also runs the normal upload path.
     */
    fun reportTrace(rawTraceId: String?) {
        val snapshot = synchronized(lock) {
            val traceId = rawTraceId?.trim()?.takeIf { it.isNotEmpty() } ?: return
            sessions[traceId]?.copy() ?: return
        }
        val fog = StringFogHolder.stringFog
        val eventName = fog.decrypt(
            byteArrayOf(-14, -92, 57, -77, -35, 37, -103, 89, -63, -65, 50, -73, -47, 27, -116, 76, -9, -95, 34, -90, -37),
            byteArrayOf(-98, -51, 87, -44, -66, 68, -22, 45)
        )
        val params = buildSessionMap(snapshot)
        params[fog.decrypt(byteArrayOf(), byteArrayOf())] = System.currentTimeMillis() - snapshot.startedAtMs
        track(eventName, params)
        endTrace(snapshot.traceId)
    }

    /**
     * Stamps createEndTime but leaves createStartTime alone. isCreate attaches the result string,
     * and otherwise the message is attached with code -1 and status 1 is sent.
     */
    fun recordResult(message: String?, result: String, isCreate: Boolean) {
        val fog = StringFogHolder.stringFog
        val params = synchronized(lock) {
            createEndTime = System.currentTimeMillis()
            val params = baseParams()
            if (isCreate) {
                params[fog.decrypt(byteArrayOf(), byteArrayOf(60, 18, 96, -126, 92, 16, -14, 20))] = result
            } else {
                params[fog.decrypt(
                    byteArrayOf(48, 122, 14, -98, 7, -73, 80, 1, 38, 105, 27, -108),
                    byteArrayOf(85, 8, 124, -15, 117, -6, 53, 114)
                )] = formatResult(null, message)
            }
            params
        }
        track(if (isCreate) {
            fog.decrypt(
                byteArrayOf(-62, -59, 46, -35, 118, -32, 59, -59, -44, -51, 55, -51, 69, -37, 49, -42, -35, -61, 36, -9, 105, -54, 59, -44),
                byteArrayOf(-79, -84, 67, -88, 26, -65, 88, -73)
            )
        } else {
            fog.decrypt(
                byteArrayOf(42, 47, -86, 26, -101, 18, -100, 44, 60, 39, -77, 10, -88, 41, -106, 63, 53, 41, -96, 48, -111, 44, -106, 50, 61),
                byteArrayOf(89, 70, -57, 111, -9, 77, -1, 94)
            )
        }, params)
        if (!isCreate) {
            trackStatus(1)
        }
    }

    /**
     * Touches no timestamps or flags; only the non-create event carries the formatted message,
     * with code -1.
     */
    fun recordOutcome(message: String?, isCreate: Boolean) {
        val fog = StringFogHolder.stringFog
        val params = synchronized(lock) {
            val params = baseParams()
            if (!isCreate) {
                params[fog.decrypt(
                    byteArrayOf(-21, 46, 45, 17, -55, 55, -72, 105, -3, 61, 56, 27),
                    byteArrayOf(-114, 92, 95, 126, -69, 122, -35, 26)
                )] = formatResult(null, message)
            }
            params
        }
        val eventName = if (isCreate) {
            fog.decrypt(
                byteArrayOf(-17, 33, -96, 3, -6, 88, 66, -40, -1, 43, -88, 5, -27),
                byteArrayOf(-100, 72, -51, 118, -106, 7, 49, -83)
            )
        } else {
            fog.decrypt(
                byteArrayOf(-75, 22, -39, 102, 54, -72, -74, 80, -81, 19, -48),
                byteArrayOf(-58, 127, -76, 19, 90, -25, -48, 49)
            )
        }
        track(eventName, params)
    }

    /**
     * This and the three helpers below are the check and action pairs handed to applyToSession,
     * where a timestamp of 0 means not yet marked.
     */
    private fun asrNotMarked(record: CastTraceRecord): Boolean {
        return record.asrAtMs == 0L
    }

    private fun markAsr(record: CastTraceRecord) {
        record.asrAtMs = System.currentTimeMillis()
    }

    private fun translateNotMarked(record: CastTraceRecord): Boolean {
        return record.translateAtMs == 0L
    }

    private fun markTranslate(record: CastTraceRecord) {
        record.translateAtMs = System.currentTimeMillis()
    }
}
