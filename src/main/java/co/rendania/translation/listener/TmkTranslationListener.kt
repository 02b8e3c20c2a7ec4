/*
 * Listener interface a translation channel reports to. Recognition and translation results arrive
 * with an isFinal flag, and TTS audio arrives as a byte array plus a length.
 */
package co.rendania.translation.listener

import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot

/**
 * Receives a translation channel's results, TTS audio, errors, events and state changes.
 */
interface TmkTranslationListener {
    fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean)
    fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean)
    fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, data: ByteArray, length: Int)
    /**
     * Errors carry only a code and a message, with no engine or result attached.
     */
    fun onError(code: Int, message: String)
    fun onEvent(event: String, info: Any?)
    fun onStateChanged(engine: AbstractChannelEngine?, state: TmkTranslationChannelStateSnapshot)
}
