/*
 * Marker for the serializer that TranslationLocaleRepository keeps its locale snapshots with.
 */
package app.crypto2

internal interface SnapshotStore
