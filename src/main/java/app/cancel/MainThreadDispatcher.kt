/*
 * Runs a callback on the Android main thread, inline if the caller is already there, otherwise
 * posted to a main-Looper Handler.
 */
package app.cancel

import android.os.Handler
import android.os.Looper

internal object MainThreadDispatcher {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun runOnMain(function: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            function()
        } else {
            mainHandler.post(function)
        }
    }
}
