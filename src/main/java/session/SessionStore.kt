/*
 * Keeps the current user token where the HTTP layer and the room/channel code read it: KvStore
 * under AppKeys.firstKey.
 */
package session

import app.keys.AppKeys
import app.storage.KvStore

object SessionStore {
    @JvmStatic
    fun saveToken(token: String) {
        KvStore.putString(AppKeys.firstKey, token)
    }
}
