package co.rendania.translation

import app.translation.channel.TraceMetadataParser
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.Scenario
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TranslationChannelTest {
    private class Listener : TmkTranslationListener {
        val states = mutableListOf<TmkTranslationChannelState>()
        val recognized = mutableListOf<Result>()
        val translated = mutableListOf<Result>()
        var audioFrames = 0
        override fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) { recognized += result!! }
        override fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) { translated += result!! }
        override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, data: ByteArray, length: Int) { audioFrames++ }
        override fun onError(code: Int, message: String) = Unit
        override fun onEvent(event: String, info: Any?) = Unit
        override fun onStateChanged(engine: AbstractChannelEngine?, state: TmkTranslationChannelStateSnapshot) { states += state.state }
    }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue(what())
    }

    private fun create(scenario: Scenario?): TmkTranslationChannel {
        val builder = TmkTransChannelConfig.Builder().setSourceLang("en").setTargetLang("fr")
        scenario?.let { builder.setScenario(it) }
        var created: TmkTranslationChannel? = null
        TmkTranslationSDK.createTranslationChannel(builder.build(), TmkCreateChannelOptions(), object : CreateChannelCallback {
            override fun onSuccess(channel: TmkTranslationChannel) { created = channel }
            override fun onError(code: Int, e: Exception) = throw AssertionError("create failed $code ${e.message}")
        })
        until { created != null }
        return created!!
    }

    @Before
    fun setUp() {
        TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), TmkTransGlobalConfig.Builder().build())
    }

    @Test
    fun createdChannelsStartIntoTheDialogErrorPathOfTheirScenario() {
        for (scenario in listOf(null, Scenario.ONE_TO_ONE)) {
            val channel = create(scenario)
            val listener = Listener().also { channel.translationListener = it }
            var error: Int? = null
            channel.start(onError = { code, _ -> error = code })
            until { error != null }
            assertEquals(2001104, error)
            until { TmkTranslationChannelState.FAILED in listener.states }
            assertFalse(channel in TmkTranslationChannel.channelList)
            channel.release()
        }
    }

    @Test
    fun channelJoinedToARoomDialogRunsDeliversResultsAndStops() {
        val channel = create(null)
        val listener = Listener().also { channel.translationListener = it }
        val response = TmkTranslationRoomDialogResponse(
            "R-1", "11", "ct", "t", 60, "app", "sp",
            listOf(TmkTranslationRoomDialogResponse.TranslationItem("fr", "22")), TmkTranslationRoomDialogResponse.ApiKind.MONO_DIALOG,
        )
        var joined = false
        channel.joinRoom(response, onSuccess = { joined = true }, onError = { code, msg -> throw AssertionError("$code $msg") })
        until { joined && TmkTranslationChannelState.RUNNING in listener.states }
        assertTrue(channel in TmkTranslationChannel.channelList)

        val params = byteArrayOf(0x01, 1, 2, 3)
        channel.pushAudio(ByteArray(640), params)
        assertSame(channel.engine.session, channel.engine.getLangByKey(TraceMetadataParser.parse(params)!!.traceId))

        val deliver = channel.engine.audioInput!!.messageCallback!!
        deliver(SpeechMessage("s1", "b1", "", "final", "en", "hello", "0", true, emptyMap()))
        deliver(SpeechMessage("s1", "b1", "", "mid", "en", "hello", "0", false, mapOf("fr" to SpeechMessage.Translation("bonjour"))))
        until { listener.recognized.size == 1 && listener.translated.size == 1 && listener.audioFrames > 0 }
        with(listener.recognized[0]) { assertEquals("hello", data); assertEquals("en", srcCode); assertEquals("fr", dstCode); assertTrue(isLast) }
        with(listener.translated[0]) { assertEquals("bonjour", data); assertEquals("fr", dstCode); assertFalse(isLast) }

        var updateError: Int? = null
        channel.updateRoomLocale(listOf("en"), listOf("de"), object : ActionCallback {
            override fun onSuccess(result: Result) = throw AssertionError("no backend to accept it")
            override fun onError(code: Int, e: Exception) { updateError = code }
        })
        until { updateError != null }
        assertEquals("fr", channel.engine.config.targetLang)

        channel.stop()
        until { TmkTranslationChannelState.STOPPING in listener.states }
        channel.release()
        until { channel !in TmkTranslationChannel.channelList }
    }
}
