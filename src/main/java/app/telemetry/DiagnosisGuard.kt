/*
 * Routes every telemetry step to one TraceManager through a single guarded method per step,
 * covering options, timing marks, results and trace start and end. Each public method decrypts its
 * own label, passes the started gate, then calls exactly one TraceManager operation inside
 * runCatching. Because of that, a failure there becomes a warning under TAG instead of an
 * exception to the caller. Shared state is the volatile options, enabled and started flags plus
 * stats, whose timestamp fields are written under stats.lock. Calling start() sets started for
 * good, and after that the gate limits which methods still reach stats.
 */
package app.telemetry

import app.crypto2.StringFogHolder
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

/**
 * The constructor config seeds both stats and options; later configs arrive only through
 * applyOptions.
 */
class DiagnosisGuard(config: CastTelemetryContext) {
    companion object {
        /**
         * Decrypted once when the companion is initialised and used as the log tag for every
         * failure warning in the class.
         */
        @JvmField
        val TAG = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(54, 57, 33, 30, 26, 85, 117, -123, 3, 39, 62, 6, 22, 87, 119, -85, 7, 32, 56, 43),
            byteArrayOf(98, 84, 74, 82, 115, 59, 18, -58))

        /**
         * Static entry that starts a trace for name from the guard's current options. Mode, engine
         * and both languages come from options and the timestamp is always 0L; everything else
         * follows recordFull's enabled and started checks.
         */
        @JvmStatic
        fun report(guard: DiagnosisGuard, name: String?) {
            guard.recordFull(name, guard.options.modeName, guard.options.transEngineName,
                guard.options.sourceLanguage, guard.options.targetLanguage, 0L)
        }
    }

    /**
     * Built once from the constructor config. Every method funnels into this one instance, and its
     * lock guards the timestamp fields this class sets directly.
     */
    @JvmField val stats = TraceManager(config)
    /**
     * Volatile so a config swapped in by applyOptions on one thread is seen by report on another.
     */
    @Volatile @JvmField var options = config
    /**
     * Starts true and is never changed in this class. Only the trace methods (recordSource,
     * recordFull, recordLabel, recordMessage, recordDetail, recordError) check it; the timing and
     * result methods ignore it.
     */
    @Volatile @JvmField var enabled = true
    // Once set, a call only goes through when its label matches the one label still allowed.
    @Volatile @JvmField var started = false

    /**
     * Replaces options and pushes config into stats only before start(). Once started is set the
     * call does nothing, leaving both the old options and the old stats config in place.
     */
    fun applyOptions(config: CastTelemetryContext) {
        if (!started) {
            options = config
            val label = StringFogHolder.Decryptor.decrypt(
                byteArrayOf(88, 37, -18, -127, -128, -106, -65, -115, 67, 33, -17, -104, -128),
                byteArrayOf(45, 85, -118, -32, -12, -13, -4, -30))
            // Inside the !started branch this check can only matter if start() runs on another
            // thread between the two reads of started.
            if (started && label != StringFogHolder.Decryptor.decrypt(
                    byteArrayOf(-55, -104, 73, 118, 80, -116, 95, -50, -34, -123, 76, 65, 86, -115, 71),
                    byteArrayOf(-84, -10, 45, 53, 63, -30, 41, -85))) return
            // An updateConfig failure is logged with the label and swallowed. Options has already been
            // replaced at this point, so the two can differ afterwards.
            kotlin.runCatching { stats.updateConfig(config) }.exceptionOrNull()?.let {
                SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
            }
        }
    }

    /**
     * Clears all six create, join and subscribe timestamps to 0L, then begins a fresh create
     * timing via markCreateStart.
     */
    fun resetStats() {
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-97, -110, 126, -100, -126, 124, 77, -77, -94, -109, 82, -125, -76, 105, 88, -92, -124, -103, 89),
            byteArrayOf(-16, -4, 61, -18, -25, 29, 57, -42))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-52, 110, -124, 3, -18, 23, 27, 43, -37, 115, -127, 52, -24, 22, 3),
                byteArrayOf(-87, 0, -32, 64, -127, 121, 109, 78))) return
        kotlin.runCatching {
            // Holding stats.lock for the whole reset means a reader taking the same lock sees
            // either all six old values or all zeros, never a mix.
            synchronized(stats.lock) {
                stats.createStartTime = 0L
                stats.createEndTime = 0L
                stats.joinStartTime = 0L
                stats.joinEndTime = 0L
                stats.subscribeStartTime = 0L
                stats.subscribeEndTime = 0L
            }
            // Runs after the lock is released, so the zeroing and the new start mark are two
            // separate steps.
            stats.markCreateStart()
        }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Forwards a named result with its detail and flag to stats.recordResult. It is not gated by
     * enabled, so it still records when the trace methods are switched off.
     */
    fun recordEvent(name: String?, detail: String, flag: Boolean) {
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(49, -65, 34, 94, -74, 67, -70, 45, 12, -66, 14, 65, -107, 75, -96, 33, 45, -71, 4, 72),
            byteArrayOf(94, -47, 97, 44, -45, 34, -50, 72))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-68, 94, -19, 105, 44, 22, -35, -119, -85, 67, -24, 94, 42, 23, -59),
                byteArrayOf(-39, 48, -119, 42, 67, 120, -85, -20))) return
        kotlin.runCatching { stats.recordResult(name, detail, flag) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Follows the same pattern as recordEvent but goes through stats.recordOutcome, with no detail
     * string.
     */
    fun recordNamedFlag(name: String?, flag: Boolean) {
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(16, -69, 95, 115, 109, 43, 13, 68, 8, -96, 80, 117, 85, 13, 6, 87, 8, -101, 91, 99, 115, 8, 31),
            byteArrayOf(100, -55, 62, 16, 6, 100, 107, 34))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-9, -2, -71, 0, 100, 110, 10, -82, -32, -29, -68, 55, 98, 111, 18),
                byteArrayOf(-110, -112, -35, 67, 11, 0, 124, -53))) return
        kotlin.runCatching { stats.recordOutcome(name, flag) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Passes all five arguments unchanged to stats.recordCreateDialog; errorMessage and errorCode may
     * be null and are not checked here.
     */
    fun recordEventAt(durationMs: Long, success: Boolean, roomNo: String, errorMessage: String?, errorCode: Int?) {
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(98, 74, -83, 52, 49, 23, -15, -121, 95, 75, -127, 43, 6, 19, -26, -115, 127, 64, -117, 34),
            byteArrayOf(13, 36, -18, 70, 84, 118, -123, -30))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(96, 42, 72, 7, -32, 69, 39, 51, 119, 55, 77, 48, -26, 68, 63),
                byteArrayOf(5, 68, 44, 68, -113, 43, 81, 86))) return
        kotlin.runCatching { stats.recordCreateDialog(durationMs, success, roomNo, errorMessage, errorCode) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Stamps joinStartTime with the current wall-clock milliseconds. The value stays until the
     * next resetStats puts it back to 0L.
     */
    fun markStartTime() {
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(108, -73, 120, 88, -73, -29, 95, -3, 108, -76, 97, 67, -65, -1, 121, -9, 103),
            byteArrayOf(3, -39, 50, 55, -34, -115, 13, -110))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(60, -97, -12, 84, 116, -38, -38, -49, 43, -126, -15, 99, 114, -37, -62),
                byteArrayOf(89, -15, -112, 23, 27, -76, -84, -86))) return
        kotlin.runCatching {
            synchronized(stats.lock) {
                // Written under stats.lock, like resetStats, so it cannot interleave with the
                // six-field reset.
                stats.joinStartTime = System.currentTimeMillis()
            }
        }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Hands the flag to stats.recordJoinRoom; no timestamp is taken in this method.
     */
    fun recordFlag(flag: Boolean) {
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-39, -53, 125, 113, 57, 20, 124, -63, -39, -56, 113, 119, 62, 19, 93, -58, -45, -63),
            byteArrayOf(-74, -91, 55, 30, 80, 122, 46, -82))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(56, -91, -68, 62, 28, -14, 122, -33, 47, -72, -71, 9, 26, -13, 98),
                byteArrayOf(93, -53, -40, 125, 115, -100, 12, -70))) return
        kotlin.runCatching { stats.recordJoinRoom(flag) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Stamps subscribeStartTime, not an end field, with System.currentTimeMillis() under
     * stats.lock.
     */
    fun markEndTime() {
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-74, 8, 124, -93, 31, -84, -67, 20, -80, 4, 74, -126, 41, -116, -115, 18, -72, 20, 91, -77, 25),
            byteArrayOf(-39, 102, 47, -42, 125, -33, -34, 102))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-1, 71, 72, -56, -118, -94, 80, 40, -24, 90, 77, -1, -116, -93, 72),
                byteArrayOf(-102, 41, 44, -117, -27, -52, 38, 77))) return
        kotlin.runCatching {
            synchronized(stats.lock) {
                stats.subscribeStartTime = System.currentTimeMillis()
            }
        }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Passes the flag to stats.recordSubscribe, under the started gate only.
     */
    fun recordToggle(flag: Boolean) {
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-122, 36, -91, -50, 48, 67, 92, 70, -128, 40, -109, -17, 6, 99, 121, 93, -121, 35, -123, -45, 55, 84),
            byteArrayOf(-23, 74, -10, -69, 82, 48, 63, 52))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-64, -48, -75, 17, -1, 82, 15, 111, -41, -51, -80, 38, -7, 83, 23),
                byteArrayOf(-91, -66, -47, 82, -112, 60, 121, 10))) return
        kotlin.runCatching { stats.recordSubscribe(flag) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Returns before any decryption when enabled is false; otherwise it ends the trace for name
     * via stats.endTrace.
     */
    fun recordSource(name: String?) {
        if (!enabled) return
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(88, -59, 118, -5, 87, -66, -16, 52, 106, -34, 121, -7, 94, -98, -20, 31, 91, -55, 124, -1, 95),
            byteArrayOf(62, -84, 24, -102, 59, -41, -118, 81))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-47, -21, 27, -73, -39, 77, 54, -101, -58, -10, 30, -128, -33, 76, 46),
                byteArrayOf(-76, -123, 127, -12, -74, 35, 64, -2))) return
        kotlin.runCatching { stats.endTrace(name) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Forwards both counts to stats.trackResult unchanged. No range or sign check happens here, so
     * zero or negative values reach stats as given.
     */
    fun recordCounts(count: Int, total: Int) {
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(78, -111, -8, -32, -52, -123, -89, 93, 84, -112, -19, -15, -62, -96, -91, 102, 85, -112, -22),
            byteArrayOf(58, -29, -103, -125, -89, -63, -56, 42))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(31, -99, 24, 104, 4, 9, -80, 36, 8, -128, 29, 95, 2, 8, -88),
                byteArrayOf(122, -13, 124, 43, 107, 103, -58, 65))) return
        kotlin.runCatching { stats.trackResult(count, total) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * One-shot: a second call returns at once, so stats.shutdown() is attempted at most once per
     * guard.
     */
    fun start() {
        if (started) return
        // Set before the gate below, so this call is itself subject to the label check that
        // start() has just armed. From here on, applyOptions does nothing.
        started = true
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(95, 20, -69, 44, -79, -13, 18, -10, 72, 9, -66, 27, -73, -14, 10),
            byteArrayOf(58, 122, -33, 111, -34, -99, 100, -109))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-30, 42, -57, 72, 12, -71, 123, 89, -11, 55, -62, 127, 10, -72, 99),
                byteArrayOf(-121, 68, -93, 11, 99, -41, 13, 60))) return
        // A shutdown failure is only logged; started stays true, so there is no retry.
        kotlin.runCatching { stats.shutdown() }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Starts a trace in stats with the six values as given; report calls this with 0L as the
     * timestamp.
     */
    fun recordFull(kind: String?, mode: String, engine: String, source: String, target: String, timestamp: Long) {
        if (!enabled) return
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-10, 59, 80, 88, -36, -96, 1, -28, -26, 42),
            byteArrayOf(-123, 79, 49, 42, -88, -12, 115, -123))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(38, -114, -50, -77, 116, 89, -34, 122, 49, -109, -53, -124, 114, 88, -58),
                byteArrayOf(67, -32, -86, -16, 27, 55, -88, 31))) return
        kotlin.runCatching { stats.startTrace(kind, mode, engine, source, target, timestamp) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Marks subscribe start for name in stats, and is skipped entirely while enabled is false.
     */
    fun recordLabel(name: String?) {
        if (!enabled) return
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-27, -45, 30, 66, -29, 98, -81, 53, -17, -36, 5, 93, -40, 104, -94, 9, -3, -47, 15, 76, -44, 99, -87, 62),
            byteArrayOf(-120, -78, 108, 41, -79, 7, -52, 90))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-57, -21, 68, 16, -100, 16, 30, 112, -48, -10, 65, 39, -102, 17, 6),
                byteArrayOf(-94, -123, 32, 83, -13, 126, 104, 21))) return
        kotlin.runCatching { stats.markSubscribeStart(name) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Counterpart of recordLabel: marks subscribe end for name through stats.markSubscribeEnd,
     * under the same enabled and started checks.
     */
    fun recordMessage(name: String?) {
        if (!enabled) return
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(2, -88, -38, -93, 56, -30, 74, 42, 28, -91, -55, -68, 5, -1, 69, 23, 26, -86, -53, -83, 9, -12, 78, 32),
            byteArrayOf(111, -55, -88, -56, 108, -112, 43, 68))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-41, 116, -37, -35, 43, -45, 110, -20, -64, 105, -34, -22, 45, -46, 118),
                byteArrayOf(-78, 26, -65, -98, 68, -67, 24, -119))) return
        kotlin.runCatching { stats.markSubscribeEnd(name) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Marks name as stopped in stats via markStopped, skipped while enabled is false.
     */
    fun recordDetail(name: String?) {
        if (!enabled) return
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(49, 78, 114, 108, -65, 104, -41, -85, 41, 76, 99, 98, -114, 88, -31, -100),
            byteArrayOf(92, 47, 0, 7, -21, 60, -124, -8))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-52, -66, 18, 96, -97, -13, 109, -106, -37, -93, 23, 87, -103, -14, 117),
                byteArrayOf(-87, -48, 118, 35, -16, -99, 27, -13))) return
        kotlin.runCatching { stats.markStopped(name) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }

    /**
     * Reports the trace for name through stats.reportTrace. Like the other trace methods, it does
     * nothing while enabled is false.
     */
    fun recordError(name: String?) {
        if (!enabled) return
        val label = StringFogHolder.Decryptor.decrypt(
            byteArrayOf(-74, -3, -53, -38, -89, 82, 120, -63, -83, -24, -60, -48, -72, 105, 114, -52, -124, -18, -61, -43, -71, 114, 120),
            byteArrayOf(-62, -113, -86, -71, -52, 0, 29, -94))
        if (started && label != StringFogHolder.Decryptor.decrypt(
                byteArrayOf(-22, 65, 55, 125, -121, 108, -48, 76, -3, 92, 50, 74, -127, 109, -56),
                byteArrayOf(-113, 47, 83, 62, -24, 2, -90, 41))) return
        kotlin.runCatching { stats.reportTrace(name) }.exceptionOrNull()?.let {
            SdkDiagnosisManager.w(TAG, "$label failed: ${it.message}")
        }
    }
}
