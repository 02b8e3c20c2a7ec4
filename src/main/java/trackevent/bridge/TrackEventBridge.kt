/*
 * Adapts TmkTrackEventClient calls onto the stat layer. configure passes the config values to
 * FTStatManager.sdkInit and then registers FTStatManager with StatServiceFactory. track and flush
 * call StatTracker and FTStatManager directly. The two view calls instead reach a stat service
 * that findStatManager resolves by reflection, so they do not depend on configure having run.
 */
package trackevent.bridge

import android.content.Context
import app.crypto2.StringFogHolder
import co.rendania.sdk.trackevent.TmkTrackEventClient
import co.rendania.sdk.trackevent.TmkTrackEventConfig
import co.rendania.stat.FTStatManager
import co.rendania.stat.StatServiceFactory
import co.rendania.stat.StatTracker

class TrackEventBridge : TmkTrackEventClient {

    override fun configure(context: Context, config: TmkTrackEventConfig) {
        FTStatManager.sdkInit(
            config.diagnosisConsoleEnabled,
            config.datawayUrl,
            config.clientToken,
            config.rumAppId,
            config.enableTrack,
            config.isDebug
        )
        // Registration comes after sdkInit, so the factory only ever receives the manager once
        // sdkInit has returned.
        StatServiceFactory.set(FTStatManager)
    }

    override fun track(eventName: String, category: String, properties: Map<String, Any?>) {
        // The caller's map is copied into a new HashMap, so later changes to the caller's map do
        // not reach the copy passed on.
        StatTracker.trackEvent(eventName, category, HashMap(properties))
    }

    override fun flush() {
        FTStatManager.sendStat()
    }

    override fun startView(viewName: String, properties: Map<String, Any?>) {
        // When no stat service is resolved, the call does nothing. Otherwise a public method
        // taking a String and a HashMap is looked up on the service's runtime class and invoked.
        val statService = findStatManager() ?: return
        val method = statService.javaClass.getMethod(
            StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()),
            String::class.java,
            HashMap::class.java
        )
        method.invoke(statService, viewName, HashMap(properties))
    }

    override fun stopView(properties: Map<String, Any?>) {
        // This uses the same lookup as startView, but the method takes only a HashMap.
        val statService = findStatManager() ?: return
        val method = statService.javaClass.getMethod(
            StringFogHolder.Decryptor.decrypt(byteArrayOf(), byteArrayOf()),
            HashMap::class.java
        )
        method.invoke(statService, HashMap(properties))
    }

    companion object {
        // Resolves the stat service instance reflectively; null when it cannot be found.
        @JvmStatic
        fun findStatManager(): Any? {
            // Any failure while loading the class, finding the method or invoking it becomes null.
            // The no-argument method is invoked with a null receiver, so it is called as a static
            // method.
            return runCatching {
                Class.forName(
                    StringFogHolder.Decryptor.decrypt(
                        byteArrayOf(
                            90, -121, -71, -19, -19, 83, 20, -26, 93, -125, -6, -123, -33, 117, 111,
                            -40, 126, -124, -69, -95, -22, 75, 119, -12, 87, -119, -77, -90, -7
                        ),
                        byteArrayOf(57, -24, -44, -61, -117, 39, 58, -107)
                    )
                )
                    .getMethod(
                        StringFogHolder.Decryptor.decrypt(
                            byteArrayOf(),
                            byteArrayOf(71, -122, -117, 36, -36, 47, -87, -115)
                        )
                    )
                    .invoke(null)
            }.getOrNull()
        }
    }
}
