/*
 * Stand-in for Tencent's MMKV (com.tencent:mmkv), a native key-value store that can't load on the JVM.
 * This one keeps the values in the Context's SharedPreferences under one file. Only the members the
 * project calls are here.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    companion object {
        private const val PREFS_NAME = "mmkv.default"

        @Volatile
        private var default: MMKV? = null

        @JvmStatic
        fun initialize(context: Context): String {
            val app = context.applicationContext ?: context
            default = MMKV(app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
            return app.filesDir.absolutePath + "/mmkv"
        }

        /** Null until [initialize] has run, as with the real store. */
        @JvmStatic
        fun defaultMMKV(): MMKV? = default
    }
}
