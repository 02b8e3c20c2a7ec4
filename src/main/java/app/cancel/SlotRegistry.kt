/*
 * Tracks, for each telemetry kind, the current translation channel, room, pending creation
 * callbacks and telemetry guard, so creation and teardown paths running at the same time can hand
 * objects over without racing. A caller starts work by swapping in a new pending callback and gets
 * back whatever was there before, so it can cancel or release it. When the async work finishes,
 * the caller completes or clears the slot only if its callback is still the recorded one, compared
 * by identity. Every read and write goes through one lock, and snapshots are returned so the
 * caller can act on the old objects outside it.
 */
package app.cancel

import app.telemetry.CastTelemetryContext
import app.telemetry.DiagnosisGuard
import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.model.TmkTranslationRoom

/**
 * Per-kind slot state. The lock keeps slot mutations atomic.
 */
internal class SlotRegistry {
    private val lock = Any()
    /**
     * Every TelemetryKind gets a Slot at construction and no method removes one, so a lookup by
     * kind finds a slot.
     */
    private val slots = TelemetryKind.entries.associateWith { Slot() }.toMutableMap()

    data class ReplacementSnapshot(
        val channel: TmkTranslationChannel?,
        val pendingChannelCreation: CancelableCallback?,
        val room: TmkTranslationRoom?
    )

    data class ReleaseSnapshot(val kind: TelemetryKind,
                               val channel: TmkTranslationChannel?,
                               val room: TmkTranslationRoom?,
                               val pendingChannelCreation: CancelableCallback?,
                               val pendingRoomCreationOperation: CancelableCallback?,
                               val telemetry: DiagnosisGuard?,
                               val telemetryContext: CastTelemetryContext)

    data class InstallationResult(
        val installed: Boolean,
        val previous: TmkTranslationChannel?,
        val previousRoom: TmkTranslationRoom?,
        val room: TmkTranslationRoom?
    )

    /**
     * Captures channel, pending channel creation and room, then clears only the channel and
     * records the new pending creation; the room stays installed. Example: a slot holding channel
     * A, pending P1 and room R, called with P2, becomes channel null, pending P2, room R, and the
     * snapshot is (A, P1, R).
     */
    fun replaceChannelCreation(pendingChannelCreation: CancelableCallback,
                              kind: TelemetryKind): ReplacementSnapshot {
        return synchronized(lock) {
            val slot = slots.getOrPut(kind) { Slot() }
            val snapshot = ReplacementSnapshot(
                slot.channel,
                slot.pendingChannelCreation,
                slot.room
            )
            slot.channel = null
            slot.pendingChannelCreation = pendingChannelCreation
            return snapshot
        }
    }

    /**
     * Returns the previously pending room operation, or null, so the caller can cancel it; from
     * now on only the new operation's completion is accepted.
     */
    fun swapPendingRoomCreation(operation: CancelableCallback,
                                kind: TelemetryKind): CancelableCallback? {
        return synchronized(lock) {
            val slot = slots.getOrPut(kind) { Slot() }
            val previous = slot.pendingRoomCreationOperation
            slot.pendingRoomCreationOperation = operation
            return previous
        }
    }

    /**
     * @return true when the room was installed into the slot. false means that
     * [operation] is no longer the pending room creation or has been canceled.
     */
    fun completeRoomCreation(kind: TelemetryKind, room: TmkTranslationRoom, operation: CancelableCallback): Boolean {
        return synchronized(lock) {
            val slot = slots[kind]
            // The identity check plus the canceled flag reject a completion from a superseded or
            // canceled operation, so a late callback cannot overwrite a newer room.
            if (slot != null && slot.pendingRoomCreationOperation === operation && !operation.canceled.get()) {
                slot.pendingRoomCreationOperation = null
                slot.room = room
                return true
            }

            return false
        }
    }

    /**
     * Only clears the pending operation while it is still [operation]; a
     * replacement operation installed meanwhile is kept.
     */
    fun clearPendingRoomCreation(operation: CancelableCallback, kind: TelemetryKind): Boolean {
        synchronized(lock) {
            val slot = slots[kind]
            if (slot == null || slot.pendingRoomCreationOperation !== operation) return false
            slot.pendingRoomCreationOperation = null
            return true
        }
    }

    /**
     * Returns null unless pendingRoomCreation is still the slot's pending, not-canceled operation.
     * Otherwise it hands back the channel, pending channel creation and room and empties all
     * three, while the pending room operation itself stays recorded.
     */
    fun takeSnapshotIfPending(pendingRoomCreation: CancelableCallback,
                              kind: TelemetryKind
    ): ReplacementSnapshot? {
        synchronized(lock) {
            val slot = slots[kind]
            if (slot == null || slot.pendingRoomCreationOperation !== pendingRoomCreation ||
                pendingRoomCreation.canceled.get()
            ) {
                return null
            }

            val snapshot = ReplacementSnapshot(
                slot.channel,
                slot.pendingChannelCreation,
                slot.room
            )
            slot.channel = null
            slot.pendingChannelCreation = null
            slot.room = null
            return snapshot
        }
    }

    /**
     * Scans the other kinds' slots for this same room object by identity; true means another slot
     * still holds it.
     */
    fun isRoomUsedElsewhere(kind: TelemetryKind,
                            room: TmkTranslationRoom
    ): Boolean {
        synchronized(lock) {
            for (otherKind in TelemetryKind.entries) {
                if (otherKind != kind && slots[otherKind]?.room === room) return true
            }

            return false
        }
    }

    /**
     * Clears the room only if the slot still holds exactly this object, so a caller with a stale
     * reference cannot remove a newer room; the result tells whether anything was cleared.
     */
    fun detachRoom(kind: TelemetryKind, room: TmkTranslationRoom): Boolean {
        synchronized(lock) {
            val slot = slots[kind]
            if (slot == null || slot.room !== room) return false
            slot.room = null
            return true
        }
    }

    /**
     * As with detachRoom, only a matching pending channel creation is cleared, and a newer one
     * stays.
     */
    fun clearPendingChannelCreation(operation: CancelableCallback,
                                    kind: TelemetryKind
    ): Boolean {
        synchronized(lock) {
            val slot = slots[kind]
            if (slot == null || slot.pendingChannelCreation !== operation) return false
            slot.pendingChannelCreation = null

            return true
        }
    }

    /**
     * Installs the created [channel] and its [room] while [operation] is still the slot's pending,
     * not-canceled channel creation; the result hands back the channel and room they replaced.
     */
    fun completeChannelCreation(kind: TelemetryKind, channel: TmkTranslationChannel, room: TmkTranslationRoom?,
                                operation: CancelableCallback): InstallationResult {
        synchronized(lock) {
            val slot = slots.getOrPut(kind) { Slot() }
            if (slot.pendingChannelCreation !== operation || operation.canceled.get()) {
                return InstallationResult(false, null, null, room)
            }
            val result = InstallationResult(true, slot.channel, slot.room, room)
            slot.pendingChannelCreation = null
            slot.channel = channel
            slot.room = room
            return result
        }
    }

    fun detachChannel(kind: TelemetryKind,
                      channel: TmkTranslationChannel
    ): Boolean {
        synchronized(lock) {
            val slot = slots[kind]
            if (slot == null || slot.channel !== channel) return false
            slot.channel = null

            return true
        }
    }

    /**
     * Replaces the guard and the context together under the lock and returns the old guard to the
     * caller.
     */
    fun swapTelemetry(kind: TelemetryKind, diagnosis: DiagnosisGuard?, context: CastTelemetryContext): DiagnosisGuard? {
        synchronized(lock) {
            val slot = slots.getOrPut(kind) { Slot() }
            val previous = slot.telemetry
            slot.telemetry = diagnosis
            slot.applyTelemetryContext(context)
            return previous
        }
    }

    fun getTelemetry(kind: TelemetryKind): DiagnosisGuard? {
        synchronized(lock) {
            return slots[kind]?.telemetry
        }
    }

    fun updateTelemetryContext(context: CastTelemetryContext, kind: TelemetryKind) {
        synchronized(lock) {
            slots.getOrPut(kind) { Slot() }.applyTelemetryContext(context)
        }
    }

    fun clearTelemetry(kind: TelemetryKind, diagnosis: DiagnosisGuard): Boolean {
        synchronized(lock) {
            val slot = slots[kind]
            // Only the currently installed guard can be cleared; on success the context also
            // resets to a new default CastTelemetryContext.
            if (slot == null || slot.telemetry !== diagnosis) return false
            slot.telemetry = null
            slot.applyTelemetryContext(CastTelemetryContext())

            return true
        }
    }

    /**
     * A mutable holder whose fields are only touched inside the outer lock's synchronized blocks.
     */
    private data class Slot(
        var channel: TmkTranslationChannel? = null,
        var room: TmkTranslationRoom? = null,
        var pendingChannelCreation: CancelableCallback? = null,
        var pendingRoomCreationOperation: CancelableCallback? = null,
        var telemetry: DiagnosisGuard? = null,
        var telemetryContext: CastTelemetryContext = CastTelemetryContext()
    ) {
        fun applyTelemetryContext(context: CastTelemetryContext) {
            telemetryContext = context
        }
    }
}
