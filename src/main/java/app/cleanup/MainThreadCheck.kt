/*
 * Reports whether the calling thread runs the main looper; false when none exists.
 */
package app.cleanup

import android.os.Looper

/**
 * 判断当前线程是否主线程
 */
class MainThreadCheck(private val receiver: PendingLogWrites) {
    operator fun invoke(): Boolean { val mainLooper = Looper.getMainLooper(); return mainLooper != null && Looper.myLooper() == mainLooper }
}
