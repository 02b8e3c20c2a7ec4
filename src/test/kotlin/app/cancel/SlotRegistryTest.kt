package app.cancel

import co.rendania.translation.model.TmkTranslationRoom
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SlotRegistryTest {
    @Test
    fun onlyTheLatestUncanceledRoomCreationIsInstalled() {
        val registry = SlotRegistry()
        val first = CancelableCallback()
        val second = CancelableCallback()
        assertNull(registry.swapPendingRoomCreation(first, TelemetryKind.ROOM))
        assertSame(first, registry.swapPendingRoomCreation(second, TelemetryKind.ROOM))
        // The superseded creation gets no snapshot and cannot install its room.
        assertNull(registry.takeSnapshotIfPending(first, TelemetryKind.ROOM))
        assertFalse(registry.completeRoomCreation(TelemetryKind.ROOM, TmkTranslationRoom("a"), first))

        val room = TmkTranslationRoom("b")
        second.cancel()
        assertNull(registry.takeSnapshotIfPending(second, TelemetryKind.ROOM))
        assertFalse(registry.completeRoomCreation(TelemetryKind.ROOM, room, second))

        val third = CancelableCallback()
        registry.swapPendingRoomCreation(third, TelemetryKind.ROOM)
        assertTrue(registry.completeRoomCreation(TelemetryKind.ROOM, room, third))
        // The next creation takes the installed room out of the slot for release.
        val fourth = CancelableCallback()
        registry.swapPendingRoomCreation(fourth, TelemetryKind.ROOM)
        assertSame(room, registry.takeSnapshotIfPending(fourth, TelemetryKind.ROOM)?.room)
        assertFalse(registry.detachRoom(TelemetryKind.ROOM, room))
    }
}
