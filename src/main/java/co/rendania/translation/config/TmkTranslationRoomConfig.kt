/*
 * Holds the settings for a translation room, and creates them only through the nested Builder,
 * whose build step refuses to produce a config without a channel scenario. Callers chain setters
 * on Builder and then call build. Build constructs the config through the private constructor and
 * copies every builder field onto it. The deprecated scenario field is the single store for the
 * channel scenario, which channelScenario reads and writes. All properties stay public vars, so a
 * built config can still be changed.
 */
package co.rendania.translation.config

import app.crypto2.StringFogHolder
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkDialogConversationAudioMode
import co.rendania.translation.enums.TmkOnlineRecognizeEngine
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TmkSensitiveWordRedactionOption
import co.rendania.translation.enums.TmkTranslateDeliveryMode
import co.rendania.translation.enums.TranslationMode

/**
 * 翻译房间配置。
 *
 * - 使用新场景：必须设置 `channelScenario`（`co.rendania.translation.enums.Scenario`）。
 * - `speakers` 为可选的说话人配置。
 * - `roomScenario` / `dialogConversationAudioMode` / `enableSensitiveWordRedaction` 仍可通过可选设置项覆盖默认值。
 */
class TmkTranslationRoomConfig private constructor() {

    /**
     * Only Builder.build creates instances, and it overwrites this and every other property, so
     * these initial values are always replaced.
     */
    var mode: TranslationMode = TranslationMode.ONLINE

    /**
     * 旧频道场景字段名（兼容保留）。
     *
     * 推荐改用 [channelScenario]。
     */
    @Deprecated(message = "Use channelScenario instead.")
    var scenario: Scenario? = null

    /**
     * 新频道场景名。
     */
    var channelScenario: Scenario?
        get() = scenario
        set(value) {
            // channelScenario has no backing field, so both names always read the same value, and
            // setting either one to null clears both.
            scenario = value
        }

    /**
     * StringFogHolder.impl.decrypt computes this each time a config is constructed, but build
     * overwrites the result with the builder's value.
     */
    var sourceLang: String = StringFogHolder.impl.decrypt(
        byteArrayOf(109, 97),
        byteArrayOf(8, 15, 74, -102, -92, -5, -100, 10)
    )
    var targetLang: String = StringFogHolder.impl.decrypt(
        byteArrayOf(90, -19),
        byteArrayOf(32, -123, 90, -13, -105, -12, 97, -80)
    )
    /**
     * The list reference is stored as passed, and no copy is made here.
     */
    var speakers: List<TmkSpeaker> = emptyList()
    var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC
    var onlineRecognizeEngine: TmkOnlineRecognizeEngine = TmkOnlineRecognizeEngine.DEFAULT

    var translateMode: TmkTranslateDeliveryMode = TmkTranslateDeliveryMode.DEFAULT

    /** 可选：服务端房间场景配置，默认 TRANSLATE_SPEECH_TO_SPEECH。 */
    var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH

    /**
     * 可选：对话会话音频模式，默认 STANDARD。
     */
    var dialogConversationAudioMode: TmkDialogConversationAudioMode = TmkDialogConversationAudioMode.STANDARD

    /**
     * 可选：敏感词屏蔽开关。
     * 默认 [TmkSensitiveWordRedactionOption.ENABLED]。
     */
    var enableSensitiveWordRedaction: TmkSensitiveWordRedactionOption? = TmkSensitiveWordRedactionOption.ENABLED

    /**
     * Each setter returns this same Builder through apply, so calls chain in any order and the
     * last value set for a field wins.
     */
    class Builder {
        private var mode: TranslationMode = TranslationMode.ONLINE
        private var scenario: Scenario? = null
        /**
         * This comes from its own decrypt call, on different byte arrays than the class property
         * uses, and a config receives it when setSourceLang is never called.
         */
        private var sourceLang: String = StringFogHolder.impl.decrypt(
            byteArrayOf(-79, -77),
            byteArrayOf(-44, -35, -68, -48, -92, 32, -33, 3)
        )
        private var targetLang: String = StringFogHolder.impl.decrypt(
            byteArrayOf(30, -116),
            byteArrayOf(100, -28, 97, -65, 52, -36, -33, 12)
        )
        private var speakers: List<TmkSpeaker> = emptyList()
        private var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC
        private var onlineRecognizeEngine: TmkOnlineRecognizeEngine = TmkOnlineRecognizeEngine.DEFAULT
        private var translateMode: TmkTranslateDeliveryMode = TmkTranslateDeliveryMode.DEFAULT
        private var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH
        private var dialogConversationAudioMode: TmkDialogConversationAudioMode = TmkDialogConversationAudioMode.STANDARD
        /**
         * The property is nullable and setEnableSensitiveWordRedaction accepts null, so a built
         * config may hold null here despite the ENABLED default.
         */
        private var enableSensitiveWordRedaction: TmkSensitiveWordRedactionOption? = TmkSensitiveWordRedactionOption.ENABLED

        fun setMode(mode: TranslationMode): Builder = apply { this.mode = mode }

        @Deprecated(message = "Use setChannelScenario instead.")
        fun setScenario(scenario: Scenario): Builder = apply { this.scenario = scenario }

        /**
         * This writes the same field as setScenario, so whichever of the two is called last
         * decides the scenario.
         */
        fun setChannelScenario(scenario: Scenario): Builder = apply { this.scenario = scenario }

        fun setSourceLang(langCode: String): Builder = apply { this.sourceLang = langCode }
        fun setTargetLang(langCode: String): Builder = apply { this.targetLang = langCode }
        fun setSpeakers(speakers: List<TmkSpeaker>): Builder = apply { this.speakers = speakers }
        fun setOnlineTranslateEngine(engine: TmkOnlineTranslateEngine): Builder = apply { this.onlineTranslateEngine = engine }
        fun setOnlineRecognizeEngine(engine: TmkOnlineRecognizeEngine): Builder = apply { this.onlineRecognizeEngine = engine }
        fun setTranslateMode(mode: TmkTranslateDeliveryMode): Builder = apply { this.translateMode = mode }
        fun setRoomScenario(roomScenario: TmkRoomScenario): Builder = apply { this.roomScenario = roomScenario }
        fun setDialogConversationAudioMode(mode: TmkDialogConversationAudioMode): Builder = apply { this.dialogConversationAudioMode = mode }
        fun setEnableSensitiveWordRedaction(option: TmkSensitiveWordRedactionOption?): Builder = apply { this.enableSensitiveWordRedaction = option }

        /**
         * The scenario is checked before any config exists. For example,
         * Builder().setTargetLang(x).build() with no scenario set throws without constructing
         * anything.
         */
        fun build(): TmkTranslationRoomConfig {
            // require throws IllegalArgumentException when scenario is null, and its message
            // lambda, with the decrypt call, runs only on that failure.
            require(scenario != null) {
                StringFogHolder.impl.decrypt(
                    byteArrayOf(
                        -88, 77, -12, 77, 63, -50, -42, -20,
                        -5, 71, -30, 3, 44, -39, -50, -10,
                        -78, 92, -12, 71, 126, -38, -48, -15,
                        -5, 77, -29, 70, 63, -56, -38, -41,
                        -74, 69, -59, 81, 63, -46, -52, -17,
                        -70, 90, -8, 76, 48, -18, -48, -20,
                        -74
                    ),
                    byteArrayOf(-37, 46, -111, 35, 94, -68, -65, -125)
                )
            }
            return TmkTranslationRoomConfig().also { config ->
                config.mode = mode
                // This assignment also sets channelScenario, since that property forwards to
                // scenario.
                config.scenario = scenario
                config.sourceLang = sourceLang
                config.targetLang = targetLang
                config.speakers = speakers
                config.onlineTranslateEngine = onlineTranslateEngine
                config.onlineRecognizeEngine = onlineRecognizeEngine
                config.translateMode = translateMode
                config.roomScenario = roomScenario
                config.dialogConversationAudioMode = dialogConversationAudioMode
                config.enableSensitiveWordRedaction = enableSensitiveWordRedaction
            }
        }
    }
}
