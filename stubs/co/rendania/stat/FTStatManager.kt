/*
 * Stand-in for FTStatManager of the maker's stats SDK (co.rendania.stat). It keeps the events it is
 * given in memory while tracking is enabled; sendStat drops them, since nothing may leave the process.
 */
package co.rendania.stat

import android.util.Log

object FTStatManager {
    @Volatile private var enabled = false
    @Volatile private var console = false
    internal val pending = ArrayList<Triple<String, String, HashMap<String, Any?>>>()

    @JvmStatic
    fun sdkInit(consoleEnabled: Boolean, datawayUrl: String, clientToken: String, rumAppId: String, enableTrack: Boolean, isDebug: Boolean) {
        enabled = enableTrack
        console = consoleEnabled || isDebug
    }

    internal fun record(eventName: String, category: String, properties: HashMap<String, Any?>) {
        if (!enabled) return
        if (console) Log.d("FTStatManager", "$category $eventName $properties")
        synchronized(pending) { pending.add(Triple(eventName, category, properties)) }
    }

    @JvmStatic
    fun sendStat() {
        synchronized(pending) { pending.clear() }
    }
}
