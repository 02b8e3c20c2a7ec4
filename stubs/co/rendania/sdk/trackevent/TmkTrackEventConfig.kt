/*
 * Stand-in for TmkTrackEventConfig of the maker's track-event SDK: the settings a client is
 * configured with.
 */
package co.rendania.sdk.trackevent

data class TmkTrackEventConfig(
    val diagnosisConsoleEnabled: Boolean = false,
    val datawayUrl: String = "",
    val clientToken: String = "",
    val rumAppId: String = "",
    val enableTrack: Boolean = false,
    val isDebug: Boolean = false,
)
