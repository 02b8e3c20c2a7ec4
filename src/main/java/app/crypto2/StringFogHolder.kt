package app.crypto2

import com.github.megatronking.stringfog.xor.StringFogImpl

/** The one holder of the string decryptor; every name its callers use points at the same instance. */
object StringFogHolder {
    @JvmField val impl = StringFogImpl()
    @JvmField val IMPL = impl
    @JvmField val instance = impl
    @JvmField val stringFog = impl
    @JvmField val decryptor = impl
    @JvmField val fog = impl
    @JvmField val cipher = impl
    @JvmField val Decryptor = impl

    @JvmStatic
    fun decrypt(data: ByteArray, key: ByteArray): String = impl.decrypt(data, key)
}

/** Alias used as `crypto.decrypt(...)`. */
val crypto: StringFogImpl get() = StringFogHolder.impl
