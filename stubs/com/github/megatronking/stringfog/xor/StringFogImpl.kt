/*
 * Stand-in for StringFog's XOR implementation (com.github.megatronking.stringfog). The project's strings
 * were hidden by it; this stand-in does not recover them. decrypt returns an opaque token computed from the
 * bytes it is given: the unsigned CRC32 of data followed by key, in decimal ("0" for empty input).
 */
package com.github.megatronking.stringfog.xor

import java.util.zip.CRC32

class StringFogImpl {
    fun decrypt(data: ByteArray, key: ByteArray): String {
        if (data.isEmpty() && key.isEmpty()) return "0"
        val crc = CRC32()
        crc.update(data)
        crc.update(key)
        return crc.value.toString()
    }
}
