/*
 * Exercises SlotRegistry's pending room-creation slot and, through TmkTranslationSDK, channel
 * replacement. Each swap supersedes the previous creation. Only the current, uncanceled creation
 * can take a snapshot or install its room. Creating a new channel releases the previous one and
 * closes a room that no slot still holds.
 */
package app.cancel

import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.model.TmkTranslationRoom
import co.rendania.translation.model.TmkTranslationRoomJoinState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SlotRegistryTest {
    @Test
    fun onlyTheLatestUncanceledRoomCreationIsInstalled() {
        val registry = SlotRegistry()
        val first = CancelableCallback()
        val second = CancelableCallback()
        // The first swap finds the slot empty; the second returns the creation it replaced.
        assertNull(registry.swapPendingRoomCreation(first, TelemetryKind.ROOM))
        assertSame(first, registry.swapPendingRoomCreation(second, TelemetryKind.ROOM))
        // The superseded creation gets no snapshot and cannot install its room.
        assertNull(registry.takeSnapshotIfPending(first, TelemetryKind.ROOM))
        assertFalse(registry.completeRoomCreation(TelemetryKind.ROOM, TmkTranslationRoom("a"), first))

        val room = TmkTranslationRoom("b")
        // Cancelling the current creation blocks its snapshot and its install, just as being
        // superseded does.
        second.cancel()
        assertNull(registry.takeSnapshotIfPending(second, TelemetryKind.ROOM))
        assertFalse(registry.completeRoomCreation(TelemetryKind.ROOM, room, second))

        val third = CancelableCallback()
        registry.swapPendingRoomCreation(third, TelemetryKind.ROOM)
        // A fresh, uncanceled creation is the only case that installs the room.
        assertTrue(registry.completeRoomCreation(TelemetryKind.ROOM, room, third))
        // The next creation takes the installed room out of the slot for release.
        val fourth = CancelableCallback()
        registry.swapPendingRoomCreation(fourth, TelemetryKind.ROOM)
        // The next creation's snapshot carries the installed room; detachRoom then returns false,
        // since the slot no longer holds that room.
        assertSame(room, registry.takeSnapshotIfPending(fourth, TelemetryKind.ROOM)?.room)
        assertFalse(registry.detachRoom(TelemetryKind.ROOM, room))
    }

    /**
     * Creates a channel through the SDK, then waits up to 10 s, idling the Robolectric main looper
     * every 10 ms so callbacks posted there are delivered. An onError fails the test.
     */
    private fun createChannel(room: TmkTranslationRoom?): TmkTranslationChannel {
        val builder = TmkTransChannelConfig.Builder().setSourceLang("en").setTargetLang("fr")
        room?.let { builder.setRoom(it) }
        var created: TmkTranslationChannel? = null
        TmkTranslationSDK.createTranslationChannel(builder.build(), TmkCreateChannelOptions(), object : CreateChannelCallback {
            override fun onSuccess(channel: TmkTranslationChannel) { created = channel }
            override fun onError(code: Int, e: Exception) = throw AssertionError("create failed $code")
        })
        val end = System.currentTimeMillis() + 10_000
        while (created == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return created!!
    }

    @Test
    fun aNewChannelReleasesTheOneCreatedBeforeAndClosesItsRoomWhenNoSlotHoldsIt() {
        // Initialises the SDK with a default global config before any channel is created.
        TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), TmkTransGlobalConfig.Builder().build())
        val room = TmkTranslationRoom("R-1")
        val first = createChannel(room)
        val second = createChannel(room)
        // The second channel on the same room releases the first, yet the room stays LOCAL_ONLY
        // because the new channel still holds it.
        assertTrue(first.engine.released.get())
        assertEquals(TmkTranslationRoomJoinState.LOCAL_ONLY, room.joinState())
        // A channel without a room releases the second channel; with no slot holding R-1, the room
        // ends CLOSED.
        createChannel(null)
        assertTrue(second.engine.released.get())
        assertEquals(TmkTranslationRoomJoinState.CLOSED, room.joinState())
    }
}
