/*
 * Records crashes and abnormal process exits as text reports and hands each to
 * SdkDiagnosisManager.persistCrashRecord. install must run first: it sets a default uncaught
 * exception handler once, starts a CrashRecordObserver on a record directory under filesDir, reports
 * record files already there, and on API 30 and later reports recent process exit records. The
 * crash handler tries a full dump of every thread's stack, falls back to a short report, and then
 * passes the crash on or ends the process. Report keys kept in SharedPreferences under one lock
 * stop a file or exit record from being persisted twice, and a key is stored only after a
 * successful persist.
 */
package app.cleanup

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import app.crypto2.StringFogHolder
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

object CrashReporter {

    /**
     * Caps the total length of a StringBuilder filled through appendCapped, header text included,
     * at 8 * 1024 * 1024 chars.
     */
    private const val MAX_DUMP_CHARS = 8388608
    /**
     * Caps the bytes readStreamCapped copies from one stream before UTF-8 decoding.
     */
    private const val MAX_RAW_BYTES = 8388608
    /**
     * Upper bound on the number of keys markReported leaves in the stored set.
     */
    private const val MAX_REPORTED_KEYS = 128

    /**
     * Subdirectory of filesDir that install watches and scans, plus the name prefix a file needs
     * to be reported from it.
     */
    val recordDir = StringFogHolder.impl.decrypt(byteArrayOf(106, 35, -67, -44, 123, -3, 49, 93, 97, 39), byteArrayOf(12, 87, -2, -90, 26, -114, 89, 25))
    val recordPrefix = StringFogHolder.impl.decrypt(byteArrayOf(-60, -126, 119, 9, 117, -53, -54, 29, -43), byteArrayOf(-80, -19, 26, 107, 6, -65, -91, 115))
    /**
     * SharedPreferences file and key holding the set of report keys read by isReported and written
     * by markReported.
     */
    val prefsName = StringFogHolder.impl.decrypt(byteArrayOf(27, 51, 74, 97, 27, 100, 20, 46, 12, 44, 64, 77, 0, 95, 21, 30, 26, 44, 79, 95, 4), byteArrayOf(111, 94, 33, 62, 104, 0, 127, 113))
    val reportedKey = StringFogHolder.impl.decrypt(byteArrayOf(-56, 2, -10, -86, -83, -97, 5, -4, -12, 10, -30, -83), byteArrayOf(-85, 99, -122, -34, -40, -19, 96, -104))
    /**
     * Makes the handler install happen at most once even when install is called repeatedly.
     */
    val installed = AtomicBoolean(false)
    /**
     * Lets only the first thread that reaches CrashHandler write a report; later crashes skip
     * straight to passing the crash on.
     */
    val handling = AtomicBoolean(false)
    /**
     * Serializes the read-modify-write of the report key set across threads.
     */
    val lock = Any()

    /**
     * Keeps a strong reference to the started observer; install creates a new one only while this
     * is null.
     */
    @Volatile
    var fileObserver: CrashRecordObserver? = null

    /**
     * Sets the handler before scanning, so a crash during the file or exit record scan is still
     * captured.
     */
    fun install(context: Context) {
        // Uses the application context so neither the observer nor the preference calls hold on to
        // an Activity.
        val app = context.applicationContext
        if (installed.compareAndSet(false, true)) {
            // Kept so CrashHandler can pass the crash on to whatever handler was there before.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(previous))
        }
        if (fileObserver == null) {
            // mkdirs ensures the directory exists before watching; its result is ignored when the
            // directory is already there.
            val dir = File(app.filesDir, recordDir).apply { mkdirs() }
            val observer = CrashRecordObserver(app, dir, dir.absolutePath)
            observer.startWatching()
            fileObserver = observer
        }
        // listFiles gives null when the directory is missing or unreadable, which skips the scan;
        // files are reported newest first, and the per-file keys make a repeated scan persist
        // nothing new.
        File(app.filesDir, recordDir)
            .listFiles()
            ?.filter { it.isFile && it.name.startsWith(recordPrefix) }
            ?.sortedByDescending { it.lastModified() }
            ?.forEach { reportFromFile(app, it) }
        // getHistoricalProcessExitReasons exists only from API 30 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The safe cast yields null when the service is missing or of another type, which
            // skips exit reporting.
            val activityManager =
                app.getSystemService(StringFogHolder.impl.decrypt(byteArrayOf(45, -47, -29, 86, 121, -19, -39, -16), byteArrayOf(76, -78, -105, 63, 15, -124, -83, -119))) as? ActivityManager
            if (activityManager != null) {
                runCatching {
                    // pid 0 asks for records of every process of this package, at most 64; any
                    // failure becomes an empty list.
                    activityManager.getHistoricalProcessExitReasons(app.packageName, 0, 64)
                }.getOrElse { emptyList() }
                    .asSequence()
                    .filter {
                        // Only these four exit reasons get a report here.
                        it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                            it.reason == ApplicationExitInfo.REASON_ANR ||
                            it.reason == ApplicationExitInfo.REASON_CRASH ||
                            it.reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                    }
                    .sortedByDescending { it.timestamp }
                    .forEach { reportExitInfo(app, it) }
            }
        }
    }

    /**
     * Returns true when the file is already reported or was persisted now, and false when it is
     * missing, unreadable or not persisted; on false no key is stored, so a later install retries
     * it.
     */
    fun reportFromFile(context: Context, file: File): Boolean {
        if (!file.exists() || !file.isFile) return false
        // Identifies the file version so it is reported only once
        val key = "ft:${file.name}:${file.lastModified()}:${file.length()}"
        if (isReported(context, key)) return true
        // A read error turns into null and the method returns false.
        val body = runCatching {
            file.inputStream().use { stream -> readStreamCapped(stream) }
        }.getOrNull() ?: return false
        // Presizes the builder to the body plus 512 chars for the header, metadata and footer.
        val report = buildString(body.length + 512) {
            appendHeader(
                if (file.name.contains(StringFogHolder.impl.decrypt(byteArrayOf(106, -66, -90), byteArrayOf(11, -48, -44, 5, -76, -23, -6, -116)), ignoreCase = true)) {
                    StringFogHolder.impl.decrypt(byteArrayOf(-73, -72, -51, 104, -68, -43), byteArrayOf(-42, -42, -65, 55, -38, -95, -10, -118))
                } else {
                    StringFogHolder.impl.decrypt(byteArrayOf(-55, -118, 89, 79, -55, 92, 67, 119, -45), byteArrayOf(-89, -21, 45, 38, -65, 57, 28, 17))
                }
            )
            append("source_file=").append(file.name).append('\n')
            append("source_last_modified=").append(file.lastModified()).append('\n')
            // The body sits between a start marker and an end marker; a newline is added when
            // needed so the end marker starts its own line.
            append(StringFogHolder.impl.decrypt(byteArrayOf(38, 14, 116, -104, -85, -115, 52, -97, 53, 21, 123, -15), byteArrayOf(82, 124, 21, -5, -50, -46, 86, -6))).append(body)
            if (!body.endsWith('\n')) append('\n')
            append(StringFogHolder.impl.decrypt(byteArrayOf(39, -5, -78, -1, 87, -65, 45, -52, 55, -125), byteArrayOf(83, -119, -45, -100, 50, -32, 72, -94)))
            appendFooter()
        }
        // The key is stored only after a successful persist, so a failed one is tried again on the
        // next scan.
        val persisted = SdkDiagnosisManager.persistCrashRecord(report)
        if (persisted) markReported(context, key)
        return persisted
    }

    fun reportExitInfo(context: Context, info: ApplicationExitInfo) {
        // Timestamp, pid, reason and status together identify one exit record across launches.
        val key =
            "exit:${info.timestamp}:${info.pid}:${info.reason}:${info.status}"
        if (isReported(context, key)) return
        // A null trace stream, a read error or a closed stream all leave tail null, which gives
        // trace_available=false and no trace section.
        val tail = runCatching {
            info.traceInputStream?.use { stream -> readStreamCapped(stream) }
        }.getOrNull()
        val report = buildString(1024 + (tail?.length ?: 0)) {
            appendHeader(StringFogHolder.impl.decrypt(byteArrayOf(25, -34, 108, 78, -45, 125, -38, 101, 16, -37, 64, 74, -50, 96, -48, 99, 2, -60, 64, 95, -60, 102, -57), byteArrayOf(113, -73, 31, 58, -68, 15, -77, 6)))
            append("exit_timestamp=").append(info.timestamp).append('\n')
            append(
                "exit_reason="
            ).append(
                when (info.reason) {
                    ApplicationExitInfo.REASON_CRASH ->
                        StringFogHolder.impl.decrypt(byteArrayOf(88, 89, -66, -47, 1), byteArrayOf(59, 43, -33, -94, 105, -67, 89, -99))

                    ApplicationExitInfo.REASON_CRASH_NATIVE ->
                        StringFogHolder.impl.decrypt(byteArrayOf(-64, -29, 52, 41, 56, -58, -37, -26, -36, -29, 51, 40), byteArrayOf(-82, -126, 64, 64, 78, -93, -124, -123))

                    ApplicationExitInfo.REASON_ANR ->
                        StringFogHolder.impl.decrypt(byteArrayOf(86, -63, 48), byteArrayOf(55, -81, 66, 124, -109, -101, -2, 29))

                    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE ->
                        StringFogHolder.impl.decrypt(byteArrayOf(90, 26, -36, -31, -111, 12, -84, -76, 73, 21, -63, -4, -105, 3, -97, -69, 82, 29, -39, -32, -118, 8), byteArrayOf(51, 116, -75, -107, -8, 109, -64, -35))

                    else -> StringFogHolder.impl.decrypt(byteArrayOf(-103, 12, -118, -36, 66, -112, -89), byteArrayOf(-20, 98, -31, -78, 45, -25, -55, -119))
                }
            ).append('(').append(info.reason).append(")\n")
            append("exit_status=").append(info.status).append('\n')
            append("exit_importance=").append(info.importance).append('\n')
            append("exit_pss=").append(info.pss).append('\n')
            append("exit_rss=").append(info.rss).append('\n')
            // A null process name or description is written as an empty value.
            append("exit_process=").append(info.processName ?: "").append('\n')
            append("exit_description=").append(info.description ?: "").append('\n')
            append("trace_available=").append(tail != null).append('\n')
            if (tail != null) {
                append(StringFogHolder.impl.decrypt(byteArrayOf(-38, -126, 70, 101, 21, 97, -3, -77, -55, -103, 73, 12), byteArrayOf(-82, -16, 39, 6, 112, 62, -97, -42)))
                append(tail)
                if (!tail.endsWith('\n')) append('\n')
                append(StringFogHolder.impl.decrypt(byteArrayOf(33, -79, 82, -7, -16, 118, -30, -91, 49, -55), byteArrayOf(85, -61, 51, -102, -107, 41, -121, -53)))
            }
            appendFooter()
        }
        if (SdkDiagnosisManager.persistCrashRecord(report)) markReported(context, key)
    }

    /**
     * Everything after the header goes through appendCapped, so the body stops near MAX_DUMP_CHARS
     * plus a cut marker; the footer is appended after the cap. Returns the persist result.
     */
    fun saveFullDump(thread: Thread, throwable: Throwable): Boolean {
        val report = buildString(16 * 1024) {
            appendHeader(StringFogHolder.impl.decrypt(byteArrayOf(93, 4, -25, -64, 30, -51, 71, -95, 86, 16, -10, -55, 53), byteArrayOf(55, 101, -111, -95, 65, -72, 41, -62)))
            appendCapped("thread_name=" + thread.name + '\n')
            appendCapped("thread_id=" + thread.id + '\n')
            appendCapped(StringFogHolder.impl.decrypt(byteArrayOf(38, -24, 24, 96, 97, 50, 74, 18, 55, -33, 8, 106, 113, 58, 70, 116), byteArrayOf(82, -128, 106, 15, 22, 83, 40, 126)))
            appendCapped(throwable.stackTraceToString())
            appendCapped(StringFogHolder.impl.decrypt(byteArrayOf(69, -59, 79, 74, 20, -113, -46, -14, 35, -44, 120, 93, 21, -100, -71), byteArrayOf(79, -79, 39, 56, 123, -8, -77, -112)))
            appendCapped(StringFogHolder.impl.decrypt(byteArrayOf(112, -113, 97, -72, -112, 60, -125, -127, 112, -121, 126, -72, -122, 49, -106, -115, 127, -23), byteArrayOf(17, -29, 13, -25, -28, 84, -15, -28)))
            // If reading all stacks throws, the map is empty and the dump holds only the crashing
            // throwable's trace.
            val threadMap = runCatching { Thread.getAllStackTraces() }.getOrElse { emptyMap() }
            // Threads are sorted by name for a steady order; the sort is stable, so threads with
            // the same name keep map order.
            threadMap.entries
                .sortedWith(Comparator { left, right ->
                    left.key.name.compareTo(right.key.name)
                })
                .forEach { (worker, stackTrace) ->
                    appendCapped("\nthread name=\"${worker.name}\" id=${worker.id} state=${worker.state} daemon=${worker.isDaemon}\n")
                    stackTrace.forEach { frame ->
                        appendCapped("    at $frame\n")
                    }
                }
            appendCapped(StringFogHolder.impl.decrypt(byteArrayOf(45, -85, -71, -106, 98, 22, 7, -65, 45, -93, -90, -106, 115, 16, 17, -48), byteArrayOf(76, -57, -43, -55, 22, 126, 117, -38)))
            appendFooter()
        }
        return SdkDiagnosisManager.persistCrashRecord(report)
    }

    /**
     * A smaller fallback report with the throwable's class, message and at most its first 64
     * frames, without causes or other threads.
     */
    fun saveCrashReport(thread: Thread, throwable: Throwable): Boolean {
        val stackTraceText = throwable.stackTrace.take(64).joinToString(separator = "\n") {
            "    at $it"
        }
        val report = buildString {
            appendHeader(StringFogHolder.impl.decrypt(byteArrayOf(-79, 113, -119, -24, 13, 19, -84, 8, -70, 101, -104, -31, 38, 57, -82, 4, -84, 79, -110, -20, 63, 9, -80, 18, -124, 118, -98, -27, 62, 4, -93, 8, -80), byteArrayOf(-37, 16, -1, -119, 82, 102, -62, 107)))
            appendLine("thread_name=" + thread.name)
            // A null message is written as an empty string after the colon.
            appendLine("throwable=" + "${throwable.javaClass.name}: ${throwable.message.orEmpty()}")
            appendLine(stackTraceText)
            appendFooter()
        }
        return SdkDiagnosisManager.persistCrashRecord(report)
    }

    /**
     * Header shared by every report type; lines use key=value form.
     */
    fun StringBuilder.appendHeader(type: String) {
        append(StringFogHolder.impl.decrypt(byteArrayOf(4, 109, 87, 36, -25, 2, 18, -6, 114, 112, 41, 75, -101, 113, 14, -105, 107, 21, 41, 86, -120, 102, 102, -28, 109, 17, 56, 77, -6, 31, 123, -118, 4, 109, 96), byteArrayOf(57, 80, 106, 25, -38, 34, 70, -73)))
        // The shared date format object is locked while formatting, so calls from several threads
        // do not overlap on it.
        append("captured_at=").append(synchronized(SdkDiagnosisManager.dateFormat) {
            SdkDiagnosisManager.dateFormat.format(Date())
        }).append('\n')
        append("type=").append(type).append('\n')
        // This is the pid of the process writing the report, which for exit reports differs from
        // the exit record's own pid.
        append("pid=").append(Process.myPid()).append('\n')
        append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        append("os=Android ")
            .append(Build.VERSION.RELEASE)
            .append(" api=")
            .append(Build.VERSION.SDK_INT)
            .append('\n')
    }

    fun StringBuilder.appendFooter() {
        append(
            StringFogHolder.impl.decrypt(
                byteArrayOf(28, -3, -11, 79, -83, -67, 75, -121, 106, -32, -117, 32, -47, -50, 87, -22, 115, -123, -117, 61, -62, -39, 63, -113, 111, -124, -24, 79, -83, -96, 34, -9, 43),
                byteArrayOf(33, -64, -56, 114, -112, -99, 31, -54)
            )
        )
    }

    // Appends up to the dump size limit and marks the cut when the value does not fit
    fun StringBuilder.appendCapped(value: String) {
        // For example, at 8388608 chars nothing more is appended, so later calls in a dump do
        // nothing.
        if (length >= MAX_DUMP_CHARS) return
        val remain = MAX_DUMP_CHARS - length
        if (value.length <= remain) {
            append(value)
            return
        }
        // For example, at length 8388600 a 20-char value gets its first 8 chars and then the cut
        // marker, so the builder ends slightly past the cap.
        append(value, 0, remain)
        append(StringFogHolder.impl.decrypt(byteArrayOf(14, -19, 97, 21, -127, -21, 20, 63, 118, -45, 97, 8, -110, -4, 92, 107, 118, -61, 108, 4, -127, -20, 25, 123, 36, -41, 118, 71, -40, -85, 68, 39, 50, -122, 58, 71, -125, -16, 29, 109, 101, -43, 118, 2, -110, -21, 33, 21), byteArrayOf(4, -74, 2, 103, -32, -104, 124, 31)))
    }

    fun readStreamCapped(stream: InputStream): String {
        // Starts with a 64 KiB buffer, which grows as needed up to the cap, and reads in 16 KiB
        // chunks.
        val output = ByteArrayOutputStream(minOf(64 * 1024, MAX_RAW_BYTES))
        val buffer = ByteArray(16 * 1024)
        var copied = 0
        var overflowed = false
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // For example, with 8388000 bytes copied and a 16384-byte read, take is 608; take is
            // then less than read, so reading stops and the marker is added.
            val take = minOf(read, MAX_RAW_BYTES - copied)
            if (take > 0) {
                output.write(buffer, 0, take)
                copied += take
            }
            // Reading stops once the cap is reached and the rest of the stream stays unread; the
            // caller's use block closes the stream.
            if (take < read || copied >= MAX_RAW_BYTES) {
                overflowed = true
                break
            }
        }
        // A multibyte character split at the cap decodes as a replacement character.
        var content = output.toString(Charsets.UTF_8.name())
        if (overflowed) {
            content += StringFogHolder.impl.decrypt(byteArrayOf(1, 107, -26, 56, 37, -115, -59, 70, 127, 66, -25, 36, 39, -113, -44, 3, 111, 16, -13, 62, 100, -42, -109, 94, 51, 6, -94, 114, 100, -116, -39, 18, 110, 67, -49, 64), byteArrayOf(11, 48, -110, 74, 68, -18, -96, 102))
        }
        return content
    }

    fun isReported(context: Context, key: String): Boolean {
        synchronized(lock) {
            val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // orEmpty turns a null result into an empty set, so a missing key reads as not
            // reported.
            val reported = prefs.getStringSet(reportedKey, emptySet()).orEmpty()
            return reported.contains(key)
        }
    }

    // Keeps at most MAX_REPORTED_KEYS keys; the key just marked is never the one dropped
    fun markReported(context: Context, key: String) {
        synchronized(lock) {
            val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // The set is copied into a new mutable set before adding, so the instance held by
            // SharedPreferences is not changed in place.
            val reported = prefs.getStringSet(reportedKey, emptySet()).orEmpty().toMutableSet()
            reported.add(key)
            // Removes the first other key in iteration order until at most MAX_REPORTED_KEYS
            // remain; with 129 keys one removal brings it to 128, and the new key stays.
            while (reported.size > MAX_REPORTED_KEYS) {
                reported.remove(reported.first { it != key })
            }
            // commit writes synchronously, so the key is stored before the lock is released.
            prefs.edit().putStringSet(reportedKey, reported).commit()
        }
    }

    /**
     * Default uncaught exception handler set by install; previous is the handler it replaced, if
     * any.
     */
    class CrashHandler(
        val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            if (handling.compareAndSet(false, true)) {
                try {
                    // The full dump goes first; if it is not persisted, the short report is tried.
                    if (!saveFullDump(thread, throwable)) {
                        saveCrashReport(thread, throwable)
                    }
                } catch (_: OutOfMemoryError) {
                    runCatching { saveCrashReport(thread, throwable) }
                } catch (_: Throwable) {
                }
            }
            // The identity check stops the handler from calling itself when it is its own previous
            // handler.
            if (previous != null && previous !== this) {
                previous.uncaughtException(thread, throwable)
            } else {
                // With no other handler, the process kills itself and exits with status 10.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

}
