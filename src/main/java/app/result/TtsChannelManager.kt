/*
 * Joins Agora RTC channels for text-to-speech playback. Each connection publishes its own custom
 * audio track and subscribes to audio from only one remote uid. The primary connection goes
 * through the engine wrapper, and secondary ones go through RtcEngineEx. Both join methods run the
 * same steps in order: create a direct custom track, join with that track id published, then limit
 * audio subscription to the role's subscribeUid. When a later step fails, the earlier steps are
 * undone, and the outcome comes back as a ConnectResult value instead of an exception.
 */
package app.result

import app.crypto2.StringFogHolder
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.audio.AudioTrackConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class TtsChannelManager(
    val engine: EngineApi,
    val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * One joined connection. isPrimary decides how releaseAll leaves it, and trackId is the custom
     * track that releaseAll frees afterwards.
     */
    data class ConnectionBinding(
        val channel: String,
        val connection: RtcConnectionId,
        val trackId: Int,
        val subscribeUid: Int,
        val isPrimary: Boolean,
    )

    sealed class ConnectResult {
        data class Success(val binding: ConnectionBinding) : ConnectResult()
        data class Failure(val errorCode: Int, val message: String) : ConnectResult()
    }

    sealed class SubscribeResult {
        data class Success(val bindings: List<ConnectionBinding>) : SubscribeResult()
        data class Failure(
            val errorCode: Int,
            val message: String,
        ) : SubscribeResult()
    }

    /**
     * A linked map, so releaseAll walks the connections in insertion order.
     */
    val bindings = linkedMapOf<RtcConnectionId, ConnectionBinding>()
    val subscriptions = hashMapOf<Any, Any>()

    companion object {
        @JvmField
        var state: Int = 0

        // Values for Failure.errorCode, one for each step that can fail: track creation, join and
        // subscribe allowlist.
        private const val ERROR_CREATE_TRACK_FAILED = 2
        private const val ERROR_JOIN_FAILED = 3
        private const val ERROR_SUBSCRIBE_FAILED = 4
    }

    /**
     * Leaves each recorded connection and frees its track, then clears both maps. A second call
     * finds empty maps and does nothing.
     */
    fun releaseAll() {
        bindings.values.forEach { binding ->
            if (binding.isPrimary) {
                // Primary connections joined the default channel, so they leave with the plain
                // leaveChannel. Secondary ones leave by their connection id.
                engine.engine?.leaveChannel()
            } else {
                engine.leaveChannel(binding.connection)
            }
            engine.releaseCustomAudioTrack(binding.trackId)
        }
        bindings.clear()
        subscriptions.clear()
    }

    fun joinPrimary(channel: String, role: SpeakerRoute): ConnectResult {
        // The track is created only when the wrapped engine exists. A null engine yields -1, which
        // the check below treats as a failure, the same as a negative id from the SDK.
        val createTrackId = engine.engine?.run {
            val audioTrackConfig = AudioTrackConfig().apply {
                // Local playback and audio processing are off, so frames pushed to this track are
                // only published, not played or processed locally.
                enableLocalPlayback = false
                enableAudioProcessing = false
            }
            createCustomAudioTrack(Constants.AudioTrackType.AUDIO_TRACK_DIRECT, audioTrackConfig)
        }?.also {
            // the engine keeps the id of the primary custom track
            engine.primaryAudioTrackId = it
        } ?: -1
        // Any negative id returns before joining, so nothing needs releasing yet.
        if (createTrackId < 0) {
            return ConnectResult.Failure(
                errorCode = ERROR_CREATE_TRACK_FAILED,
                message = StringFogHolder.stringFog.decrypt(
                    byteArrayOf(
                        -3, -71, -53, 70, 94, 19, 85, -126, -20, -94,
                        -61, 70, 88, 15, 85, -111, -21, -72, -38, 72,
                        71, 86, 20, -121, -6, -94, -63, 7, 94, 4,
                        20, -111, -11, -21, -56, 70, 67, 26, 16, -106,
                    ),
                    byteArrayOf(-98, -53, -82, 39, 42, 118, 117, -14),
                ),
            )
        }
        val connectionId = RtcConnectionId(channelId = channel, uid = role.connectUid)
        val joinResult = engine.joinChannel(
            token = role.connectToken,
            channel = channel,
            uid = role.connectUid,
            options = ChannelOptions(
                publishCustomAudioTrack = true,
                publishMicrophoneTrack = false,
                autoSubscribeAudio = false,
                autoSubscribeVideo = false,
                enableAudioRecordingOrPlayout = true,
                customAudioTrackId = createTrackId,
            ),
        )
        // A nonzero SDK return means the join failed. The new track is released so it does not
        // stay allocated.
        if (joinResult != 0) {
            engine.releaseCustomAudioTrack(createTrackId)
            return ConnectResult.Failure(
                errorCode = ERROR_JOIN_FAILED,
                message = "primary joinChannel failed ret=$joinResult",
            )
        }
        // Auto-subscribe was turned off in the join options, so this allowlist is the only way
        // audio from subscribeUid is received.
        val allowlistResult = engine.setSubscribeAllowlist(
            allowUids = intArrayOf(role.subscribeUid),
        )
        // The channel is left before the track is released, undoing the steps in reverse order.
        if (!allowlistResult) {
            engine.engine?.leaveChannel()
            engine.releaseCustomAudioTrack(createTrackId)
            return ConnectResult.Failure(
                errorCode = ERROR_SUBSCRIBE_FAILED,
                message = "primary subscribeTts failed uid=${role.subscribeUid}",
            )
        }
        // Runs only once per engine, because the initialized flag stops later primary joins from
        // repeating it. A playback signal volume of 0 silences remote audio in local playout.
        if (!engine.initialized) {
            engine.engine?.adjustPlaybackSignalVolume(0)
            engine.initialized = true
        }

        return ConnectResult.Success(
            ConnectionBinding(
                channel = role.channel,
                connection = connectionId,
                trackId = createTrackId,
                subscribeUid = role.subscribeUid,
                isPrimary = true,
            ),
        )
    }

    /**
     * Joins an extra connection with joinChannelEx, so it needs the engine to be an RtcEngineEx.
     * Unlike the primary join, it leaves the engine's primary track id alone and disables
     * recording and playout for this connection.
     */
    fun joinSecondary(channel: String, role: SpeakerRoute): ConnectResult {
        val connectionId = RtcConnectionId(channelId = channel, uid = role.connectUid)
        val createTrackId = engine.engine?.run {
            val audioTrackConfig = AudioTrackConfig().apply {
                enableLocalPlayback = false
                enableAudioProcessing = false
            }
            createCustomAudioTrack(Constants.AudioTrackType.AUDIO_TRACK_DIRECT, audioTrackConfig)
        } ?: -1
        if (createTrackId < 0) {
            return ConnectResult.Failure(
                errorCode = ERROR_CREATE_TRACK_FAILED,
                message = "create secondary custom audio track failed uid=${role.connectUid}",
            )
        }

        val joinOptions = ChannelOptions(
            publishCustomAudioTrack = true,
            publishMicrophoneTrack = false,
            autoSubscribeAudio = false,
            autoSubscribeVideo = false,
            enableAudioRecordingOrPlayout = false,
            customAudioTrackId = createTrackId,
        )
        // If the engine is null or not an RtcEngineEx, joinResult becomes -1. That sends control
        // into the join failure branch, which releases the track.
        val rtcEngineEx = engine.engine as? RtcEngineEx
        val joinResult = if (rtcEngineEx != null) {
            val rtcConnection = RtcConnection(connectionId.channelId, connectionId.uid)
            val result = rtcEngineEx.joinChannelEx(
                role.connectToken,
                rtcConnection,
                ChannelMediaOptions().apply {
                    // The broadcaster role lets this connection publish its custom track.
                    clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
                    autoSubscribeAudio = joinOptions.autoSubscribeAudio
                    autoSubscribeVideo = joinOptions.autoSubscribeVideo
                    publishMicrophoneTrack = joinOptions.publishMicrophoneTrack
                    publishCustomAudioTrack = joinOptions.publishCustomAudioTrack
                    enableAudioRecordingOrPlayout = joinOptions.enableAudioRecordingOrPlayout
                    // -1 means no track. It cannot occur here, because negative ids already
                    // returned above.
                    if (joinOptions.customAudioTrackId != -1) {
                        publishCustomAudioTrackId = joinOptions.customAudioTrackId
                    }
                },
                engine.eventHandler,
            )
            if (result == 0) {
                // The connection is stored only when the join succeeds. Later Ex calls and
                // leaveChannel(connectionId) can then find the same RtcConnection.
                engine.connections[connectionId] = rtcConnection
            }
            result
        } else {
            -1
        }
        if (joinResult != 0) {
            engine.releaseCustomAudioTrack(createTrackId)
            return ConnectResult.Failure(
                errorCode = ERROR_JOIN_FAILED,
                message = "secondary joinChannelEx failed uid=${role.connectUid} ret=$joinResult",
            )
        }

        // The allowlist counts as set only when the SDK returns 0. A missing RtcEngineEx yields
        // null, which also differs from 0 and fails. If no connection was recorded, a new
        // RtcConnection is built from the same channel and uid.
        val allowlistResult = (engine.engine as? RtcEngineEx)?.run {
            val connection = engine.connections[connectionId]
                ?: RtcConnection(connectionId.channelId, connectionId.uid)
            setSubscribeAudioAllowlistEx(
                intArrayOf(role.subscribeUid),
                connection,
            )
        } == 0
        if (!allowlistResult) {
            engine.leaveChannel(connectionId)
            engine.releaseCustomAudioTrack(createTrackId)
            return ConnectResult.Failure(
                errorCode = ERROR_SUBSCRIBE_FAILED,
                message = "secondary subscribeTtsEx failed uid=${role.subscribeUid}",
            )
        }
        return ConnectResult.Success(
            ConnectionBinding(
                channel = role.channel,
                connection = connectionId,
                trackId = createTrackId,
                subscribeUid = role.subscribeUid,
                isPrimary = false,
            ),
        )
    }

}
