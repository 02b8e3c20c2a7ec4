package app.translation.channel

import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result

/**
 * Where an engine's recognised text, translations and TTS audio meet before they reach the listener.
 */
abstract class ResultArena {
    var listener: TmkTranslationListener? = null

    abstract fun handleRecognized(engine: AbstractChannelEngine, config: TmkTransChannelConfig, result: Result)

    abstract fun handleTranslation(engine: AbstractChannelEngine, config: TmkTransChannelConfig, result: Result)

    abstract fun handleAudioData(engine: AbstractChannelEngine, audioData: ByteArray, type: Int, extraData: Map<String, Any>?)
}
