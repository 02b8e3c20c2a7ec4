/*
 * The telemetry slot an operation belongs to: DEFAULT for channels, ROOM for room creation.
 * SlotRegistry keeps one slot per kind.
 */
package app.cancel

enum class TelemetryKind {
    DEFAULT,
    ROOM,
}
