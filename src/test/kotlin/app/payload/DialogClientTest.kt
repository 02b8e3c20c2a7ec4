/*
 * Exercises DialogClient and its helpers. process() takes raw message JSON built by message(),
 * hands valid speech chunks to messageCallback and drops malformed ones without throwing.
 * PayloadNormalizer.copyField turns whole-number fields into integer strings. sendAudio cuts
 * pushed PCM into 20 ms frames and carries the remainder to the next call. Joining through
 * sendDialog ends in a FAILED state when the message channel cannot be created. After each test,
 * tearDown stops PlaybackAudioPuller and closes the client.
 */
package app.payload

import app.crypto2.StringFogHolder
import app.diagnosis.AgoraEngineWrapper
import app.result.RtcEngineParams
import app.translation.channel.DialogEventListener
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.BusinessParams
import co.rendania.sdk.common.models.LingCastParams
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import playback.PlaybackAudioPuller
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DialogClientTest {
    private val client = DialogClient()

    @After
    fun tearDown() {
        PlaybackAudioPuller.stop()
        client.close(true)
    }

    // The message keys PayloadValidator reads are hidden strings; the test asks the same holder for them.
    private fun key(vararg k: Byte) = StringFogHolder.IMPL.decrypt(byteArrayOf(), byteArrayOf(*k))
    private val typeKey = key(61, 38, 17, -10, -29, -7, -113, -110)
    private val dataKey = key(112, -121, -89, 64, -80, 22, 31, 90)

    /**
     * The chunk is stored under the looked-up data key and again under a plain data field;
     * trace_id is the value that the resulting SpeechMessage exposes as traceId.
     */
    private fun message(type: String?, data: JSONObject) = JSONObject().apply {
        if (type != null) put(typeKey, type)
        put(dataKey, data)
        put("data", data)
        put("trace_id", "trace-1")
    }.toString()

    @Test
    fun processHandsOnValidSpeechChunksAndDropsBrokenMessages() {
        val received = mutableListOf<SpeechMessage>()
        client.messageCallback = { received += it }
        val chunk = JSONObject("""{"session_id":"s1","bubble_id":"b1","state":"final","locale":"en-US","text":"hello",
            "channel":"L","is_end":true,"translations":{"fr-FR":{"text":"bonjour"}}}""")
        client.process(message("data", chunk))
        client.process(message(null, chunk))                  // no type
        client.process(message("bubble_end", JSONObject()))   // bubble end without bubble_id
        client.process("not json")
        // Of the four inputs, only the typed chunk reaches the callback, carrying its text and its
        // fr-FR translation.
        assertEquals(1, received.size)
        assertEquals("hello", received[0].text)
        assertEquals("bonjour", received[0].translations["fr-FR"]?.text)
        assertEquals("trace-1", received[0].traceId)
    }

    @Test
    fun normalizerTurnsNumbersIntoIntegerStringsAndRejectsOthers() {
        val json = JSONObject("""{"alias":42,"b":7.0,"c":3.5,"d":true,"e":"x"}""")
        // An absent field is filled from its alias, so a gets "42". A present field keeps its own
        // value: e stays "x" despite alias 42, and 7.0 becomes "7". When neither the field nor the
        // alias exists, nothing is added.
        PayloadNormalizer.copyField(json, "a", "alias")
        PayloadNormalizer.copyField(json, "b", "none")
        PayloadNormalizer.copyField(json, "e", "alias")
        PayloadNormalizer.copyField(json, "missing", "none")
        assertEquals("42", json.get("a"))
        assertEquals("7", json.get("b"))
        assertEquals("x", json.get("e"))
        assertFalse(json.has("missing"))
        // 3.5 has a fraction and true is not a number, so both copies throw MessageParseException.
        assertThrows(MessageParseException::class.java) { PayloadNormalizer.copyField(json, "c", "none") }
        assertThrows(MessageParseException::class.java) { PayloadNormalizer.copyField(json, "d", "none") }
    }

    @Test
    fun pushedAudioIsSentIn20msFramesKeepingTheRest() {
        DialogClient.engineWrapper = AgoraEngineWrapper()
        // At 16 kHz mono, 20 ms is 320 two-byte samples, 640 bytes. So 1000 bytes give one frame
        // with 360 kept; 300 more make 660, one frame with 20 kept; 1260 more make 1280, two
        // frames with nothing left.
        assertEquals(1, client.sendAudio(ByteArray(1000), 16000, 1))   // 640-byte frames, 360 kept
        assertEquals(1, client.sendAudio(ByteArray(300), 16000, 1))    // 660: one frame, 20 kept
        assertEquals(2, client.sendAudio(ByteArray(1260), 16000, 1))   // 1280: two frames
        // At 48 kHz stereo a frame is 960 samples times 2 channels times 2 bytes, 3840 bytes: 3000
        // bytes give none, and 840 more complete exactly one.
        assertEquals(0, client.sendAudio(ByteArray(3000), 48000, 2))   // stereo 48 kHz frames are 3840 bytes
        assertEquals(1, client.sendAudio(ByteArray(840), 48000, 2))
        client.close(false)
        // Once the client is closed, sendAudio sends no frame, even for a full 640-byte frame.
        assertEquals(0, client.sendAudio(ByteArray(640), 16000, 1))
    }

    private fun dialog(appId: String) = TmkTranslationRoomDialogResponse(
        "room-1", "11", "rtc-token", "rtm-token", 60, appId, "sp",
        listOf(TmkTranslationRoomDialogResponse.TranslationItem("fr-FR", "22")),
        TmkTranslationRoomDialogResponse.ApiKind.MONO_DIALOG,
    )

    /**
     * Initializes the SDK and the client, starts a LISTEN session, then waits up to 10 s for
     * sendDialog. It checks that onReady fired exactly when the join succeeded, and returns the
     * result with a copy of the states, taken under the same lock the state callback uses.
     */
    private fun join(appId: String): Pair<Boolean, List<String>> {
        TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), TmkTransGlobalConfig.Builder().build())
        val states = mutableListOf<String>()
        client.onStateChanged = { state, reason, _, _, _ -> synchronized(states) { states += "$state/$reason" } }
        assertTrue(client.initialize(RuntimeEnvironment.getApplication(), RtcEngineParams("app"), "", BusinessParams(), LingCastParams()))
        var ready = false
        client.start(1, TransModeType.LISTEN, object : DialogEventListener {
            override fun onReady() { ready = true }
            override fun onError() {}
        })
        val joined = runBlocking { withTimeout(10_000) { client.sendDialog(dialog(appId)) } }
        assertEquals(joined, ready)
        return joined to synchronized(states) { states.toList() }
    }

    @Test
    fun aMessageChannelThatCannotBeCreatedFailsTheJoin() {
        // The dialog is given an empty app id, and the last state the client reports is FAILED
        // with MESSAGE_CHANNEL_FAILURE.
        val (joined, states) = join("")
        assertFalse(joined)
        assertEquals("FAILED/MESSAGE_CHANNEL_FAILURE", states.last())
    }
}
