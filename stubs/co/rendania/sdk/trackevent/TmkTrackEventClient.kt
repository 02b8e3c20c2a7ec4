/*
 * Stand-in for TmkTrackEventClient of the maker's track-event SDK: what a stats back end implements
 * to receive the events of TmkTrackEvent.
 */
package co.rendania.sdk.trackevent

import android.content.Context

interface TmkTrackEventClient {
    fun configure(context: Context, config: TmkTrackEventConfig)
    fun track(eventName: String, category: String, properties: Map<String, Any?>)
    fun flush()
    fun startView(viewName: String, properties: Map<String, Any?>)
    fun stopView(properties: Map<String, Any?>)
}
