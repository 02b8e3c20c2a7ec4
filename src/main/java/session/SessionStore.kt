/*
 * Keeps the current user token where the HTTP layer and the room/channel code read it: KvStore
 * under AppKeys.userTokenKey.
 */
package session

import app.keys.AppKeys
import app.storage.KvStore

object SessionStore {
    @JvmStatic
    fun saveToken(token: String) {
        KvStore.putString(AppKeys.userTokenKey, token)
    }
}
