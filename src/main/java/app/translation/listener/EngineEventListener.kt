package app.translation.listener

/**
 * Events of the dialog engine: trace ids of the audio it works on, counts, timing, toggles and
 * messages, and the languages of the channel pair.
 */
interface EngineEventListener {
    fun onPartialResult(text: String, requestId: String)
    fun onFinalResult(text: String, requestId: String)
    fun onTranslationResult(text: String, requestId: String)
    fun updateLevel(micLevel: Int, playerLevel: Int)
    fun onSegmentEnd(segmentId: String, requestId: String)
    fun onAudioStarted()
    fun onAudioStopped()
    fun enableMute()
    fun disableMute()
    fun pauseSession()
    fun finishSession()
    fun showError(message: String)
    fun showMessage(message: String)
    fun startListening()
    fun stopListening()
    fun stopSession()
    fun notifyChannelPair(sourceLanguage: String, targetLanguage: String)
}
