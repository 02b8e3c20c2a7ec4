/*
 * Runs TmkTranslationRoom and TmkTranslationSDK.createRoom under Robolectric and checks which
 * error code each failing request reports. It also checks that the callback arrives on the main
 * thread. Recorder serves both callback interfaces and pumps the main looper until a result or an
 * error is set. Room updates are tested against their guards (blank room id, END_TO_END engine, no
 * joined channel) and against the failure of a real request. The last test walks one room from
 * LOCAL_ONLY through a dialog response and a failed join to closing.
 */
package co.rendania.translation.model

import android.os.Looper
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkOnlineRecognizeEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.CreateRoomCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TranslationRoomTest {
    /**
     * Stores the result of either callback type or the error code. onMain records whether the
     * latest callback ran on the main looper.
     */
    private class Recorder : ActionCallback, CreateRoomCallback {
        var code: Int? = null
        var success: Any? = null
        var onMain = false
        private fun seen() { onMain = Looper.myLooper() == Looper.getMainLooper() }
        override fun onSuccess(result: Result) { success = result; seen() }
        override fun onSuccess(room: TmkTranslationRoom) { success = room; seen() }
        override fun onError(code: Int, e: Exception) { this.code = code; seen() }
        /**
         * Callbacks posted to the main looper run only when Robolectric idles it. The loop idles
         * it every 10 ms until a code or result is set or 10 s pass. On timeout it returns with
         * both still null.
         */
        fun await(): Recorder {
            val end = System.currentTimeMillis() + 10_000
            while (code == null && success == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(10)
            }
            return this
        }
    }

    /**
     * A dialog response whose room number is roomNo; the other arguments are fixed test values.
     */
    private fun response(roomNo: String) = TmkTranslationRoomDialogResponse(
        roomNo, "uid", "ct", "t", 60, "app", "sp", emptyList(), TmkTranslationRoomDialogResponse.ApiKind.MONO_DIALOG,
    )

    @Before
    fun setUp() {
        // Each test re-initialises the SDK with a builder left at its defaults.
        TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), TmkTransGlobalConfig.Builder().build())
    }

    @Test
    fun sdkCreateRoomEndsInErrorCallbackOnMainThread() {
        val roomConfig = TmkTranslationRoomConfig.Builder().setChannelScenario(Scenario.LISTEN).build()
        val channelConfig = TmkTransChannelConfig.Builder().setScenario(Scenario.LISTEN).build()
        val recorder = Recorder()
        TmkTranslationSDK.createRoom(roomConfig, channelConfig, recorder)
        recorder.await()
        assertNull(recorder.success)
        // The refused base URL makes Retrofit throw before a request leaves: ROOM_CREATION_FAILED.
        assertEquals(2001103, recorder.code)
        // onMain was set inside the callback, so this checks where the error was delivered.
        assertTrue(recorder.onMain)
    }

    @Test
    fun roomUpdateRunsToItsRequestAndReportsTheFailure() {
        val recorder = Recorder()
        // A non-blank id passes the guards tested below, so the error comes from the request
        // itself.
        TmkTranslationRoom("r1").updateScenario(TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH, recorder)
        // The refused base URL makes Retrofit throw; RoomUpdateService maps it to 2001999.
        assertEquals(2001999, recorder.await().code)
        assertTrue(recorder.onMain)
    }

    @Test
    fun updateGuardsRejectBlankRoomAndEndToEnd() {
        // A blank id, " " or "", fails with 2003002 before any request. The same code is used for
        // a missing channel below, so the code alone does not tell the two cases apart.
        assertEquals(2003002, Recorder().also { TmkTranslationRoom(" ").updateTranslateEngine(callback = it) }.await().code)
        assertEquals(2003002, Recorder().also { TmkTranslationRoom("").updateScenario(callback = it) }.await().code)
        // A room whose recognize engine is END_TO_END refuses updateTranslateEngine with 2001105.
        val e2e = TmkTranslationRoom("r1", TmkOnlineRecognizeEngine.END_TO_END)
        assertEquals(2001105, Recorder().also { e2e.updateTranslateEngine(callback = it) }.await().code)
        // Without a joined channel the locale update is refused.
        assertEquals(2003002, Recorder().also { e2e.updateRoomLocale(listOf("en"), listOf("de"), it) }.await().code)
    }

    @Test
    fun joinStateRules() {
        // An empty room id gives LOCAL_ONLY, in which no channel may be created.
        val room = TmkTranslationRoom("")
        assertEquals(TmkTranslationRoomJoinState.LOCAL_ONLY, room.joinState())
        assertFalse(room.canCreateChannel())
        // The room takes its id from the response's roomNo and may then create a channel.
        room.setDialogResponse(response("R-7"))
        assertEquals("R-7", room.roomId)
        assertTrue(room.canCreateChannel())
        // A failed join withdraws permission to create a channel.
        room.markJoinFailed()
        assertFalse(room.canCreateChannel())
        // After closeRoom, a later markJoinFailed leaves the room CLOSED: closing wins over the
        // failed-join state.
        TmkTranslationSDK.closeRoom(room)
        room.markJoinFailed()
        assertEquals(TmkTranslationRoomJoinState.CLOSED, room.joinState())
        assertFalse(room.canCreateChannel())
    }
}
