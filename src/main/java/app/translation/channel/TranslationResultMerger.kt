/*
 * Merges the final speech-recognition and translation results that an offline and an online engine
 * produce for the same session into one chosen result, and forwards audio data with its extra
 * data. Each final result is kept in a concurrent map keyed by session id and engine type. Once
 * both engines' finals for a session are present, a score read from extra data, or a fallback
 * rule, picks one. That result goes to the listener flagged true, and the session's entries of
 * that kind are dropped. Every other result is passed straight through flagged false.
 */
package app.translation.channel

import app.crypto2.crypto
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.model.Result
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class TranslationResultMerger : ResultArena() {

    private val globalSeq = AtomicInteger(0)

    /**
     * Holds only final recognition results, keyed by sessionKey, until the other engine's final
     * for the same session arrives.
     */
    private val recognizedResults = ConcurrentHashMap<String, Result>()
    private val translatedResults = ConcurrentHashMap<String, Result>()

    override fun handleRecognized(
        engine: AbstractChannelEngine,
        config: TmkTransChannelConfig,
        result: Result
    ) {
        val engineType = engine.type
        val sessionId = result.sessionId
        val sessionKey = sessionKey(sessionId, engineType)
        // Only final results are stored; partial ones fall through to the unflagged forward at the
        // end.
        // One final at a time is paired, so two finals arriving together emit one chosen result.
        if (result.isLast) synchronized(recognizedResults) {
            recognizedResults[sessionKey] = result

            val offlineKey = sessionKey(sessionId, EngineType.OFFLINE)
            val onlineKey = sessionKey(sessionId, EngineType.ONLINE)
            val offline = recognizedResults[offlineKey]
            val online = recognizedResults[onlineKey]

            // Both engines have delivered their final result: pick the better one
            if (offline != null && online != null) {
                val offlineScore: Float? = extractScore(offline)
                val onlineScore: Float? = extractScore(online)

                // Equal scores keep offline because the comparison is strict: offline 0.8 against
                // online 0.9 picks online, and 0.9 against 0.9 picks offline. If only one side has
                // a score, that side wins.
                val best = when {
                    offlineScore != null && onlineScore != null -> {
                        if (onlineScore > offlineScore) online else offline
                    }

                    onlineScore != null -> online
                    offlineScore != null -> offline
                    else -> {
                        // No score on either side: prefer the longer text
                        val offlineLen = (offline.data as String?)?.length ?: 0
                        // Null data counts as length 0, and equal lengths also keep offline.
                        val onlineLen = (online.data as String?)?.length ?: 0
                        if (onlineLen > offlineLen) online else offline
                    }
                }
                // Reported under the engine whose final arrived second, which need not be the
                // engine that produced best.
                listener?.onRecognized(engine, best, true)
                // Clearing the session's recognition keys means a later final with the same
                // session id starts a fresh pairing; its translation finals stay to be paired.
                removeSession(sessionId, recognizedResults)
                return
            }
        }
        // Reached for partial results and for a final whose counterpart from the other engine has
        // not arrived yet.
        listener?.onRecognized(engine, result, false)
    }

    override fun handleTranslation(
        engine: AbstractChannelEngine,
        config: TmkTransChannelConfig,
        result: Result
    ) {
        val sessionKey = sessionKey(result.sessionId, engine.type)
        if (result.isLast) synchronized(translatedResults) {
            translatedResults[sessionKey] = result

            val offlineKey = sessionKey(result.sessionId, EngineType.OFFLINE)
            val onlineKey = sessionKey(result.sessionId, EngineType.ONLINE)
            val offline = translatedResults[offlineKey]
            val online = translatedResults[onlineKey]

            if (offline != null && online != null) {
                val offlineScore: Float? = extractScore(offline)
                val onlineScore: Float? = extractScore(online)
                // Scoring is the same as for recognition, but when neither side has a score,
                // online wins instead of comparing text length.
                val best = if (offlineScore != null && onlineScore != null) {
                    if (onlineScore > offlineScore) online else offline
                } else if (onlineScore != null) {
                    online
                } else if (offlineScore != null) {
                    offline
                } else {
                    // Fallback if no score
                    online
                }
                listener?.onTranslate(engine, best, true)
                removeSession(result.sessionId, translatedResults)
                return
            }

        }
        listener?.onTranslate(engine, result, false)
    }

    override fun handleAudioData(
        engine: AbstractChannelEngine,
        audioData: ByteArray,
        type: Int,
        extraData: Map<String, Any>?
    ) {
        // Copied into a new mutable map so the caller's map is not modified; null extra data
        // becomes an empty map.
        val pairs = extraData?.toMutableMap() ?: mutableMapOf()
        // For type 2 only, a default entry is added under a decrypted key unless the caller
        // already supplied that key.
        if (type == 2) {
            if (!pairs.containsKey(
                    crypto.decrypt(
                        byteArrayOf(37, 40, 9, -95, -89, 24, -89, -16, 49, 41, 8),
                        byteArrayOf(68, 93, 109, -56, -56, 71, -43, -97)
                    )
                )
            ) {
                pairs[crypto.decrypt(
                    byteArrayOf(-108, 98, -15, -43, 29, -73, 95, 75, -128, 99, -16),
                    byteArrayOf(-11, 23, -107, -68, 114, -24, 45, 36)
                )] = crypto.decrypt(
                    byteArrayOf(57, -12, 19, 21, -27, 53),
                    byteArrayOf(74, -128, 118, 103, -128, 90, 118, 77)
                )
            }
        }
        // The forwarded Result carries only the extra data; the audio bytes travel as a separate
        // argument.
        val result = Result.Builder()
            .setExtraData(pairs)
            .build()
        listener?.onAudioDataReceive(engine, result, audioData, type)
    }

    private companion object {
        private fun sessionKey(sessionId: String?, type: EngineType): String {
            // A null session id becomes the text null in the key, as in null_ONLINE.
            return "${sessionId}_${type.name}"
        }

        /**
         * Reads the score from the result's extra data under a decrypted key. Float, Double and
         * Int values become Float, so Int 1 gives 1.0. Any other type, or a missing map or entry,
         * gives null.
         */
        fun extractScore(result: Result): Float? {
            val extra = result.extraData as? Map<*, *> ?: return null
            val obj = extra[
                crypto.decrypt(
                    byteArrayOf(120, 100, 32, 2, 13, 46, 74, -48, 120, 110),
                    byteArrayOf(27, 11, 78, 100, 100, 74, 47, -66)
                )
            ] ?: return null
            return when (obj) {
                is Float -> obj
                is Double -> obj.toFloat()
                is Int -> obj.toFloat()
                else -> null
            }
        }
    }

    private fun removeSession(sessionId: String?, results: ConcurrentHashMap<String, Result>) {
        // The trailing underscore matches the separator used by sessionKey, so both engines'
        // entries for the session are removed from the given map.
        val prefix = "${sessionId}_"
        results.entries.removeIf { it.key.startsWith(prefix) }
    }
}
