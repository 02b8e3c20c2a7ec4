/*
 * Checks channel rules on TranslationChannelEngine and its helpers, using a Listener that records
 * only the states passed to onStateChanged and the data of final translations.
 * ChannelStateDispatcher filters state changes, and getLanguagePair picks each bubble's source and
 * target from the config's direction. Dialog tasks run from an already cancelled coroutine report
 * nothing. TranslationResultMerger picks one final translation across an online and an offline
 * engine. Two small checkers apply their input rules.
 */
package app.translation.channel

import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelState.FAILED
import co.rendania.translation.model.TmkTranslationChannelState.RUNNING
import co.rendania.translation.model.TmkTranslationChannelState.STARTING
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import android.content.Context
import co.rendania.translation.enums.EngineType
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelRulesTest {
    private class Listener : TmkTranslationListener {
        val states = mutableListOf<TmkTranslationChannelState>()
        val finalTranslations = mutableListOf<Any?>()
        override fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) = Unit
        override fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) { if (isFinal) finalTranslations += result?.data }
        override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, data: ByteArray, length: Int) = Unit
        override fun onError(code: Int, message: String) = Unit
        override fun onEvent(event: String, info: Any?) = Unit
        override fun onStateChanged(engine: AbstractChannelEngine?, state: TmkTranslationChannelStateSnapshot) { states += state.state }
    }

    @Test
    fun stateDispatcherDropsRepeatsAndStartingAfterRunning() {
        val listener = Listener()
        val logged = mutableListOf<Char>()
        // The second lambda receives each log level as a char; after FAILED, the last level logged
        // is E.
        val dispatcher = ChannelStateDispatcher({ listener }, { _, level -> logged += level })
        val engine = TranslationChannelEngine()
        val reason = TmkTranslationChannelStateReason.STARTED
        for (state in listOf(STARTING, STARTING, RUNNING, RUNNING, STARTING, FAILED)) {
            dispatcher.updateState(engine, state, reason, message = "m")
        }
        // Of six updates, three reach the listener: repeats of STARTING and RUNNING are dropped,
        // STARTING after RUNNING is refused, and FAILED still passes.
        assertEquals(listOf(STARTING, RUNNING, FAILED), listener.states)
        assertEquals(FAILED, dispatcher.getCurrentSnapshot().state)
        assertEquals('E', logged.last())
    }

    @Test
    fun languagePairFollowsTheChannelDirectionAndIsKeptPerBubble() {
        val engine = TranslationChannelEngine()
        engine.config = TmkTransChannelConfig.Builder().setSourceLang("en-US").setTargetLang("fr-FR").build()
        // The config translates en-US to fr-FR. A bubble first heard in fr-CA translates toward
        // the source, fr-CA to en-US, and b1 keeps that pair even when its next locale reads as
        // English.
        assertEquals("fr-CA" to "en-US", engine.getLanguagePair("b1", "fr-CA", null))
        assertEquals("fr-CA" to "en-US", engine.getLanguagePair("b1", "EN-us", null))
        // EN-us matches the source regardless of case, so it goes toward fr-FR and keeps its
        // spelling as given.
        assertEquals("EN-us" to "fr-FR", engine.getLanguagePair("b2", "EN-us", null))
        // An explicit target is used as it stands, whatever the config says.
        assertEquals("de" to "it", engine.getLanguagePair("b3", "de", "it"))
        // A blank locale falls back to the config's own pair.
        assertEquals("en-US" to "fr-FR", engine.getLanguagePair("b4", " ", null))
    }

    @Test
    fun createDialogOfACancelledCallerReportsNoEngineFailure() {
        val listener = Listener()
        val engine = TranslationChannelEngine()
        engine.config = TmkTransChannelConfig.Builder().build()
        engine.stateMachine = ChannelStateDispatcher({ listener }, { _, _ -> })
        runBlocking {
            // Each task starts inside a coroutine that has already cancelled itself; the empty
            // state list shows that neither task reports that as an engine failure.
            launch { cancel(); CreateDialogTask(engine).run() }.join()
            launch { cancel(); CreateOneToOneDialogTask(engine).execute() }.join()
        }
        assertEquals(emptyList<TmkTranslationChannelState>(), listener.states)
    }

    @Test
    fun mergerPairsTranslationFinalsApartFromRecognitionFinals() {
        val listener = Listener()
        val merger = TranslationResultMerger().apply { this.listener = listener }
        val online = TranslationChannelEngine()
        val offline = object : AbstractChannelEngine() {
            override fun getType() = EngineType.OFFLINE
            override fun init(context: Context, config: TmkTransChannelConfig, onReady: () -> Unit, onError: (code: Int, message: String) -> Unit) = Unit
            override fun start() = Unit
            override fun stop() = Unit
            override fun release() = Unit
            override fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?) = Unit
        }
        val config = TmkTransChannelConfig.Builder().build()
        fun final(text: String) = Result.Builder().setSessionId("s1").setData(text).setIsLast(true).build()
        // The offline engine's finals arrive before the online recognition completes its pair.
        merger.handleRecognized(offline, config, final("hello"))
        merger.handleTranslation(offline, config, final("bonjour"))
        merger.handleRecognized(online, config, final("hello there"))
        merger.handleTranslation(online, config, final("salut"))
        // Neither has a score, so the online translation is the chosen one.
        assertEquals(listOf<Any?>("salut"), listener.finalTranslations)
    }

    @Test
    fun roomLocaleCheckAndTraceMetadataRules() {
        // The comparison trims and ignores case, so " Alpha " clashes with alpha, while a blank
        // existing name clashes with nothing.
        assertFalse(NameUniquenessChecker.isUnique(arrayListOf("alpha"), " Alpha "))
        assertTrue(NameUniquenessChecker.isUnique(arrayListOf("alpha"), "beta"))
        assertTrue(NameUniquenessChecker.isUnique(arrayListOf(" "), "beta"))
        // For the shown inputs, a leading 0x10 and a three-byte input both give null, while a
        // leading 0x32 gives a result whose role is "2".
        assertNull(TraceMetadataParser.parse(byteArrayOf(0x10, 1, 2, 3)))
        assertNull(TraceMetadataParser.parse(byteArrayOf(1, 2, 3)))
        assertEquals("2", TraceMetadataParser.parse(byteArrayOf(0x32, 1, 2, 3))!!.role)
    }
}
