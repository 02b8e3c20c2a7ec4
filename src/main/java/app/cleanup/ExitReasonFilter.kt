/*
 * Tells whether an ApplicationExitInfo records an abnormal exit: a Java or native crash, an ANR or
 * failed initialization; other reasons give false.
 */
package app.cleanup

import android.app.ApplicationExitInfo

/**
 * 过滤出异常退出类型
 */
class ExitReasonFilter(private val receiver: CrashReporter) {
    operator fun invoke(info: ApplicationExitInfo): Boolean = when (info.reason) { ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> true; else -> false }
}
