/*
 * Robolectric tests of the TmkTranslationChannel life cycle with no backend. create builds an
 * en-to-fr channel config, optionally with a scenario, and waits for the creation callback. until
 * idles the main looper every 10 ms for up to 10 s and then asserts the condition. The first test
 * shows that starting a fresh channel ends in error 2001104, a FAILED state and removal from
 * channelList. The second joins a channel to a prepared room dialog response, pushes audio and
 * feeds RTM message events straight into the client's event listener. It then checks the
 * recognition and translation results, a refused locale update, and stop and release.
 */
package co.rendania.translation

import app.crypto2.StringFogHolder
import app.diagnosis.RtmClientWrapper
import app.payload.DialogClient
import app.translation.channel.TraceMetadataParser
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
import io.agora.rtm.MessageEvent
import org.json.JSONObject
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
    /**
     * Records state transitions, results and a count of audio frames. The result!! calls make a
     * null result throw inside the callback.
     */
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

    /**
     * The final assert means a timeout fails the test with the condition still false.
     */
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
            // A creation failure throws AssertionError from inside the callback instead of leaving
            // created null.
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
        // null leaves the builder's default scenario in place.
        for (scenario in listOf(null, Scenario.ONE_TO_ONE)) {
            val channel = create(scenario)
            val listener = Listener().also { channel.translationListener = it }
            var error: Int? = null
            channel.start(onError = { code, _ -> error = code })
            until { error != null }
            assertEquals(2001104, error)
            until { TmkTranslationChannelState.FAILED in listener.states }
            // A failed start leaves the channel out of channelList. release is still called in
            // each round of the loop.
            assertFalse(channel in TmkTranslationChannel.channelList)
            channel.release()
        }
    }

    @Test
    fun channelJoinedToARoomDialogRunsDeliversResultsAndStops() {
        val channel = create(null)
        val listener = Listener().also { channel.translationListener = it }
        // The room lists two translations, de then fr, with uids given as the strings "2202" and
        // "2201".
        val response = TmkTranslationRoomDialogResponse(
            "R-1", "11", "ct", "t", 60, "app", "sp",
            listOf(TmkTranslationRoomDialogResponse.TranslationItem("de", "2202"), TmkTranslationRoomDialogResponse.TranslationItem("fr", "2201")),
            TmkTranslationRoomDialogResponse.ApiKind.MONO_DIALOG,
        )
        var joined = false
        channel.joinRoom(response, onSuccess = { joined = true }, onError = { code, msg -> throw AssertionError("$code $msg") })
        until { joined && TmkTranslationChannelState.RUNNING in listener.states }
        assertTrue(channel in TmkTranslationChannel.channelList)
        // A LISTEN channel into fr hears the fr translation's uid, not the first one listed.
        assertEquals(2201, channel.engine.dialogClient!!.ttsChannels!!.bindings.values.single().subscribeUid)

        // TraceMetadataParser reads a trace id from these bytes. The next line checks that this id
        // maps back to the engine's current session.
        val params = byteArrayOf(0x01, 1, 2, 3)
        channel.pushAudio(ByteArray(640), params)
        assertSame(channel.engine.session, channel.engine.sessionForTrace(TraceMetadataParser.parse(params)!!.traceId))

        // Messages arrive as the RTM client delivers them; the type and data keys are hidden strings.
        val rtm = (DialogClient.currentChannel as RtmClientWrapper).rtmClient!!.config.eventListener!!
        // The two message keys are produced at run time from byte arrays through StringFogHolder;
        // the test never spells them out.
        fun key(vararg k: Byte) = StringFogHolder.IMPL.decrypt(byteArrayOf(), byteArrayOf(*k))
        fun deliver(text: String, state: String, translations: String = "{}") {
            // Every chunk shares one session and bubble id and gets a chunk id from its text.
            // is_end is true only for the final state, and translations defaults to an empty
            // object.
            val chunk = JSONObject("""{"session_id":"s1","bubble_id":"b1","chunk_id":"c-$text","state":"$state","locale":"en","text":"$text",
                "channel":"0","is_end":${state == "final"},"translations":$translations}""")
            // The chunk goes under the decrypted data key and also under plain "data", with a
            // trace id built from the text.
            val json = JSONObject().put(key(61, 38, 17, -10, -29, -7, -113, -110), "data")
                .put(key(112, -121, -89, 64, -80, 22, 31, 90), chunk).put("data", chunk).put("trace_id", "t-$text")
            rtm.onMessageEvent(MessageEvent("R-1", MessageEvent.RtmMessage("MESSAGE", json.toString())))
        }
        // Thirty mid chunks t0 to t29, then a final "hello", then a mid "hello" that carries a fr
        // translation.
        val sent = (0 until 30).map { "t$it" }
        sent.forEach { deliver(it, "mid") }
        deliver("hello", "final")
        deliver("hello", "mid", """{"fr":{"text":"bonjour"}}""")
        // The test expects 30 mid plus 1 final recognitions, one translation and at least one
        // audio frame callback.
        until { listener.recognized.size == 31 && listener.translated.size == 1 && listener.audioFrames > 0 }
        // Recognized results must keep delivery order.
        assertEquals(sent, listener.recognized.take(30).map { it.data })
        // The final chunk is marked last and carries the en source and the channel's fr target.
        with(listener.recognized[30]) { assertEquals("hello", data); assertEquals("en", srcCode); assertEquals("fr", dstCode); assertTrue(isLast) }
        // A translation taken from a mid chunk is not marked last.
        with(listener.translated[0]) { assertEquals("bonjour", data); assertEquals("fr", dstCode); assertFalse(isLast) }

        var updateError: Int? = null
        // With no backend the update fails, and the next check shows the target language stays fr.
        channel.updateRoomLocale(listOf("en"), listOf("de"), object : ActionCallback {
            override fun onSuccess(result: Result) = throw AssertionError("no backend to accept it")
            override fun onError(code: Int, e: Exception) { updateError = code }
        })
        until { updateError != null }
        assertEquals("fr", channel.engine.config.targetLang)

        channel.stop()
        // stop is confirmed through the STOPPING state. release then removes the channel from
        // channelList.
        until { TmkTranslationChannelState.STOPPING in listener.states }
        channel.release()
        until { channel !in TmkTranslationChannel.channelList }
    }
}
