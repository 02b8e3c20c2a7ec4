/*
 * Wraps the default MMKV instance for reading and writing string and int values. initStore must
 * run before any other call.
 */
package app.storage

import android.content.Context
import com.tencent.mmkv.MMKV

object KvStore {
    @JvmStatic
    fun initStore(context: Context) {
        MMKV.initialize(context)
    }

    @JvmStatic
    fun putString(key: String, value: String) {
        MMKV.defaultMMKV()?.encode(key, value)
    }

    @JvmStatic
    fun getString(key: String, defaultValue: String): String {
        // When there is no default instance, the caller's default is returned instead of failing.
        val store = MMKV.defaultMMKV() ?: return defaultValue
        return store.decodeString(key, defaultValue) ?: defaultValue
    }

    @JvmStatic
    fun getInt(key: String): Int {
        // A missing store or a missing key both give 0.
        val store = MMKV.defaultMMKV() ?: return 0
        return store.decodeInt(key, 0)
    }
}
