package app.result

/** Joins the primary route's TTS connection on [channel]. */
internal class PrimaryTtsJoin(
    private val manager: TtsChannelManager,
    private val channel: String,
    private val route: SpeakerRoute,
) {
    operator fun invoke(): Any = manager.joinPrimary(channel, route)
}

/** Joins a further route's TTS connection on [channel]. */
internal class SecondaryTtsJoin(
    private val manager: TtsChannelManager,
    private val channel: String,
    private val route: SpeakerRoute,
) {
    operator fun invoke(): Any = manager.joinSecondary(channel, route)
}
