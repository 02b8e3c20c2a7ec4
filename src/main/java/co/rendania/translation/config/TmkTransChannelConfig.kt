/*
 * Holds the settings for one translation channel and derives three values from them: the dialog
 * audio mode, whether the channel is an independent-UID pair, and the effective channel count.
 * Only the nested Builder can create an instance. Its setters collect values, and build copies
 * them onto a new config. The offline channel mode is the sole constructor value and cannot change
 * afterwards, while every other field stays mutable. The derived properties are getters recomputed
 * on every read, so they follow later changes to scenario, defaultMode or room.
 */
package co.rendania.translation.config

import app.crypto2.StringFogHolder
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkDialogConversationAudioMode
import co.rendania.translation.enums.TmkOfflineAudioChannelMode
import co.rendania.translation.enums.TmkOnlineRecognizeEngine
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TmkTTSAudioCallbackThread
import co.rendania.translation.enums.TmkTranslateDeliveryMode
import co.rendania.translation.enums.TmkTranslationPlaybackAudioDataMode
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.model.TmkTranslationRoom

/**
 * The constructor is private, so Builder.build is the only way to create an instance.
 * offlineAudioChannelMode is fixed here because channelAudioMode reads it, and the Builder's
 * setChannelAudioMode writes only this value.
 */
class TmkTransChannelConfig private constructor(
    @Deprecated("Use channelAudioMode instead.")
    val offlineAudioChannelMode: TmkOfflineAudioChannelMode
) {
    var scenario: Scenario? = null
    var room: TmkTranslationRoom? = null
    var defaultMode: TranslationMode? = null
    var transModeType: TransModeType? = null
    var channelNum: Int = 1
    var sampleRate: Int = 16000
    /**
     * The defaults from StringFogHolder.Decryptor.decrypt are evaluated for each new instance, but
     * build always replaces them with the Builder's languages.
     */
    var sourceLang: String = StringFogHolder.Decryptor.decrypt(byteArrayOf(108, 63), byteArrayOf(9, 81, 185.toByte(), 132.toByte(), 144.toByte(), 24, 152.toByte(), 117))
    var targetLang: String = StringFogHolder.Decryptor.decrypt(byteArrayOf(201.toByte(), 97), byteArrayOf(179.toByte(), 9, 131.toByte(), 61, 175.toByte(), 72, 56, 23))
    var speakers:List<TmkSpeaker> = emptyList()
    var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC
    var onlineRecognizeEngine: TmkOnlineRecognizeEngine = TmkOnlineRecognizeEngine.DEFAULT
    var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH
    var modelRootDirectory: String? = null
    var extraParams: MutableMap<String, Any> = HashMap()
    var playbackAudioDataMode: TmkTranslationPlaybackAudioDataMode =
        TmkTranslationPlaybackAudioDataMode.PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA
    var playbackAudioPullConfig: TmkTranslationPlaybackAudioPullConfig =
        TmkTranslationPlaybackAudioPullConfig()
    var ttsAudioCallbackThread: TmkTTSAudioCallbackThread = TmkTTSAudioCallbackThread.MAIN
    var translateMode: TmkTranslateDeliveryMode = TmkTranslateDeliveryMode.DEFAULT

    /**
     * Resolved on each read. In ONE_TO_ONE with OFFLINE, the stored channel mode decides: MONO
     * gives LOW_LATENCY and STEREO gives STANDARD. In ONE_TO_ONE with any other or null mode, the
     * room's dialog response decides, falling back to STANDARD when the room or its answer is
     * null. Any other or null scenario always yields STANDARD. Example: ONE_TO_ONE, OFFLINE, with
     * the Builder's default STEREO gives STANDARD.
     */
    val channelAudioMode: TmkDialogConversationAudioMode
        get() = when (scenario) {
            Scenario.ONE_TO_ONE ->
                when (defaultMode) {
                    TranslationMode.OFFLINE -> when (offlineAudioChannelMode) {
                        TmkOfflineAudioChannelMode.MONO -> TmkDialogConversationAudioMode.LOW_LATENCY
                        TmkOfflineAudioChannelMode.STEREO -> TmkDialogConversationAudioMode.STANDARD
                    }
                    else -> room?.dialogResponse()?.conversationAudioMode
                        ?: TmkDialogConversationAudioMode.STANDARD
                }
            else -> TmkDialogConversationAudioMode.STANDARD
        }


    // 是否为独立 UID 成员对：1v1 且 LOW_LATENCY
    val isIndependentUidPair: Boolean
        get() = scenario == Scenario.ONE_TO_ONE && channelAudioMode == TmkDialogConversationAudioMode.LOW_LATENCY
    // 有效通道数：独立 UID 对固定为单通道
    val effectiveChannelNum: Int
        get() = if (isIndependentUidPair) 1 else channelNum

    /**
     * Collects settings through chained setters that each return this Builder. Any setter may be
     * skipped, leaving the defaults below, and build may be called more than once.
     */
    class Builder {
        private var scenario: Scenario? = null
        private var room: TmkTranslationRoom? = null
        private var defaultMode: TranslationMode? = null
        private var transModeType: TransModeType? = null
        private var channelNum: Int = 1
        private var sampleRate: Int = 16000
        /**
         * Defaults to STEREO, so a ONE_TO_ONE OFFLINE config built without setChannelAudioMode or
         * setOfflineAudioChannelMode reports STANDARD.
         */
        private var offlineAudioChannelMode: TmkOfflineAudioChannelMode =
            TmkOfflineAudioChannelMode.STEREO
        /**
         * Unlike the other fields, these two language fields are public, so they can be assigned
         * directly as well as through setSourceLang and setTargetLang.
         */
        var sourceLang: String = StringFogHolder.Decryptor.decrypt(byteArrayOf(120,126), byteArrayOf(29,16,96,26,214.toByte(),108,1,149.toByte()))
        var targetLang: String = StringFogHolder.Decryptor.decrypt(byteArrayOf(250.toByte(),31), byteArrayOf(128.toByte(),119,15,230.toByte(),113,130.toByte(),147.toByte(),87))
        private var speakers:List<TmkSpeaker> = emptyList()
        private var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC
        private var onlineRecognizeEngine: TmkOnlineRecognizeEngine = TmkOnlineRecognizeEngine.DEFAULT
        private var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH
        private var modelRootDirectory: String? = null
        /**
         * One map exists per Builder, and build hands this same instance to the config rather than
         * a copy.
         */
        private val extraParams: HashMap<String, Any> = HashMap()
        private var translateMode: TmkTranslateDeliveryMode = TmkTranslateDeliveryMode.DEFAULT
        private var playbackAudioDataMode: TmkTranslationPlaybackAudioDataMode =
            TmkTranslationPlaybackAudioDataMode.PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA
        private var playbackAudioPullConfig: TmkTranslationPlaybackAudioPullConfig =
            TmkTranslationPlaybackAudioPullConfig()
        private var ttsAudioCallbackThread: TmkTTSAudioCallbackThread = TmkTTSAudioCallbackThread.MAIN

        fun setRoom(room: TmkTranslationRoom): Builder = apply { this.room = room }
        fun setMode(mode: TranslationMode): Builder = apply { this.defaultMode = mode }
        fun setScenario(scenario: Scenario): Builder = apply { this.scenario = scenario }
        fun setTransModeType(transModeType: TransModeType): Builder = apply { this.transModeType = transModeType }
        /**
         * Stored as given. effectiveChannelNum replaces it with 1 when isIndependentUidPair holds;
         * for example, 2 becomes 1 for ONE_TO_ONE OFFLINE with MONO.
         */
        fun setChannelNum(channelNum: Int): Builder = apply { this.channelNum = channelNum }
        fun setSampleRate(sampleRate: Int): Builder = apply { this.sampleRate = sampleRate }
        @Deprecated("Use setChannelAudioMode instead.")
        fun setOfflineAudioChannelMode(mode: TmkOfflineAudioChannelMode): Builder =
            apply { this.offlineAudioChannelMode = mode }
        /**
         * Maps the requested mode onto the stored offline channel mode: LOW_LATENCY to MONO,
         * STANDARD to STEREO. The result shows in channelAudioMode only for ONE_TO_ONE OFFLINE
         * configs, since other cases read the room or return STANDARD. Because this when is an
         * expression over the enum, a new enum value needs a branch here before it compiles.
         */
        fun setChannelAudioMode(mode: TmkDialogConversationAudioMode): Builder = apply {
            this.offlineAudioChannelMode = when (mode) {
                TmkDialogConversationAudioMode.LOW_LATENCY -> TmkOfflineAudioChannelMode.MONO
                TmkDialogConversationAudioMode.STANDARD -> TmkOfflineAudioChannelMode.STEREO
            }
        }
        fun setSourceLang(langCode: String): Builder = apply { this.sourceLang = langCode }
        fun setTargetLang(langCode: String): Builder = apply { this.targetLang = langCode }
        /**
         * The list is kept by reference and passed to the config the same way in build.
         */
        fun setSpeakers(speakers: List<TmkSpeaker>): Builder = apply { this.speakers = speakers }
        fun setOnlineTranslateEngine(engine: TmkOnlineTranslateEngine): Builder = apply { this.onlineTranslateEngine = engine }
        fun setOnlineRecognizeEngine(engine: TmkOnlineRecognizeEngine): Builder = apply { this.onlineRecognizeEngine = engine }
        fun setRoomScenario(roomScenario: TmkRoomScenario): Builder = apply { this.roomScenario = roomScenario }
        fun setModelRootDirectory(directory: String): Builder = apply { this.modelRootDirectory = directory }
        fun setTranslateMode(mode: TmkTranslateDeliveryMode): Builder = apply { this.translateMode = mode }
        fun setPlaybackAudioDataMode(mode: TmkTranslationPlaybackAudioDataMode): Builder =
            apply { this.playbackAudioDataMode = mode }
        fun setPlaybackAudioPullConfig(config: TmkTranslationPlaybackAudioPullConfig): Builder =
            apply { this.playbackAudioPullConfig = config }
        fun setTtsAudioCallbackThread(thread: TmkTTSAudioCallbackThread): Builder =
            apply { this.ttsAudioCallbackThread = thread }
        /**
         * Only String values can be added here, even though the config exposes Map<String, Any>. A
         * repeated key overwrites the earlier value.
         */
        fun addExtraParams(key: String, value: String): Builder =
            apply { this.extraParams[key] = value }

        /**
         * Passes the offline channel mode to the constructor, then copies every other field inside
         * apply. this@Builder is needed because the config has fields with the same names, and a
         * bare name would resolve to the config's own field.
         */
        fun build(): TmkTransChannelConfig {
            return TmkTransChannelConfig(offlineAudioChannelMode).apply {
                this.scenario = this@Builder.scenario
                this.room = this@Builder.room
                this.defaultMode = this@Builder.defaultMode
                this.sourceLang = this@Builder.sourceLang
                this.targetLang = this@Builder.targetLang
                // The map is assigned by reference. Later addExtraParams calls on this Builder
                // also appear in configs it has already built, and all those configs share one
                // map.
                this.extraParams = this@Builder.extraParams
                this.transModeType = this@Builder.transModeType
                this.channelNum = this@Builder.channelNum
                this.sampleRate = this@Builder.sampleRate
                this.speakers = this@Builder.speakers
                this.onlineTranslateEngine = this@Builder.onlineTranslateEngine
                this.onlineRecognizeEngine = this@Builder.onlineRecognizeEngine
                this.roomScenario = this@Builder.roomScenario
                this.modelRootDirectory = this@Builder.modelRootDirectory
                this.translateMode = this@Builder.translateMode
                this.playbackAudioDataMode = this@Builder.playbackAudioDataMode
                this.playbackAudioPullConfig = this@Builder.playbackAudioPullConfig
                // Fields the caller never set keep their Builder defaults. scenario, room,
                // defaultMode and transModeType stay null, which sends channelAudioMode to
                // STANDARD.
                this.ttsAudioCallbackThread = this@Builder.ttsAudioCallbackThread
            }
        }
    }
}
