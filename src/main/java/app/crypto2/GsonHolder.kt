/*
 * Wraps a Gson instance, a fresh default one unless one is passed in, as a SnapshotStore.
 */
package app.crypto2

import com.google.gson.Gson

internal class GsonHolder(val gson: Gson = Gson()) : SnapshotStore {
}
