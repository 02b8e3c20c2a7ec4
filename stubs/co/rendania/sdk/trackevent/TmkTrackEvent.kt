/*
 * Stand-in for TmkTrackEvent of the maker's track-event SDK (co.rendania.sdk.trackevent): the entry
 * the SDK's telemetry reports through. It forwards each event to the registered client, if any.
 */
package co.rendania.sdk.trackevent

object TmkTrackEvent {
    /** The client that receives the events (for example trackevent.bridge.TrackEventBridge). */
    @Volatile
    @JvmStatic
    var client: TmkTrackEventClient? = null

    @JvmStatic
    fun track(eventName: String, category: String, properties: HashMap<String, Any>) {
        client?.track(eventName, category, properties)
    }
}
